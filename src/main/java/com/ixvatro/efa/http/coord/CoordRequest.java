package com.ixvatro.efa.http.coord;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaRequest;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Asks the planner for the stops in an area (x from minX to maxX, y from minY to maxY) and, when
 * POI kinds are given ("a:b:"), the POIs of those kinds there (type poi_point).
 */
public class CoordRequest extends EfaRequest
{
    private ArrayList<Odv> points = new ArrayList<>();

    public CoordRequest(double minX, double minY, double maxX, double maxY, String poiKinds, boolean poiHierarchy, IHttpListener listener)
    {
        super("XML_COORD_REQUEST", listener);
        parameters.put("boundingBox", String.format(Locale.US, "%.5f:%.5f:%.5f:%.5f", minX, minY, maxX, maxY));
        if (poiKinds != null && !poiKinds.isEmpty())
        {
            parameters.put(poiHierarchy ? "inclPOIHierarchy" : "inclDrawClasses", poiKinds);
        }
    }

    @Override
    protected void parse(JsonObject answer)
    {
        points = GSON.fromJson(answer.get("points"), new TypeToken<ArrayList<Odv>>() {}.getType());
    }

    public ArrayList<Odv> getPoints()
    {
        return points;
    }
}
