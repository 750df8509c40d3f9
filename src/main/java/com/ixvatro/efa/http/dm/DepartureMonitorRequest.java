package com.ixvatro.efa.http.dm;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaRequest;

import java.util.ArrayList;

/** Asks the planner for the next departures at a stop from the given time on. */
public class DepartureMonitorRequest extends EfaRequest
{
    private ArrayList<Departure> departures = new ArrayList<>();

    public DepartureMonitorRequest(Odv stop, long time, IHttpListener listener)
    {
        super("XML_DM_REQUEST", listener);
        parameters.put("name_dm", stop.getID());
        setTime(time);
    }

    @Override
    protected void parse(JsonObject answer)
    {
        departures = GSON.fromJson(answer.get("departures"), new TypeToken<ArrayList<Departure>>() {}.getType());
    }

    /** The departures in time order. */
    public ArrayList<Departure> getDepartures()
    {
        return departures;
    }
}
