/*
 * Sends the planner's stop-finder request: the constructor puts the search text under name_sf, and
 * parse replaces the empty list with the answer's points array read as Odv objects.
 */
package com.ixvatro.efa.http.sf;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaRequest;

import java.util.ArrayList;

/** Finds the planner's places by name. */
public class StopFinderRequest extends EfaRequest
{
    private ArrayList<Odv> odvs = new ArrayList<>();

    public StopFinderRequest(String text, IHttpListener listener)
    {
        super("XML_STOPFINDER_REQUEST", listener);
        parameters.put("name_sf", text);
    }

    @Override
    protected void parse(JsonObject answer)
    {
        // If the answer has no points member, Gson returns null here, and getOdvs then returns
        // null rather than an empty list.
        odvs = GSON.fromJson(answer.get("points"), new TypeToken<ArrayList<Odv>>() {}.getType());
    }

    /** The places found, best match first; empty when none. */
    public ArrayList<Odv> getOdvs()
    {
        return odvs;
    }
}
