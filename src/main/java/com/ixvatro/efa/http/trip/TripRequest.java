package com.ixvatro.efa.http.trip;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.EfaRequest;

import java.util.ArrayList;

/**
 * Asks the planner for the trips from origin (over via, when given) to destination leaving at
 * the given time or later, each with the tickets it offers for it.
 */
public class TripRequest extends EfaRequest
{
    private final ArrayList<Trip> trips = new ArrayList<>();
    private final ArrayList<ArrayList<Ticket>> tickets = new ArrayList<>();

    public TripRequest(Odv origin, Odv destination, Odv via, long time, IHttpListener listener)
    {
        super("XML_TRIP_REQUEST2", listener);
        parameters.put("name_origin", origin.getID());
        parameters.put("name_destination", destination.getID());
        if (via != null)
        {
            parameters.put("name_via", via.getID());
        }
        setTime(time);
    }

    @Override
    protected void parse(JsonObject answer)
    {
        for (JsonElement trip : answer.getAsJsonArray("trips"))
        {
            trips.add(GSON.fromJson(trip, Trip.class));
            ArrayList<Ticket> offered = GSON.fromJson(trip.getAsJsonObject().get("tickets"), new TypeToken<ArrayList<Ticket>>() {}.getType());
            for (Ticket ticket : offered)
            {
                AppConfig.getInstance().Ticketing_Customizer.customizeTicketName(ticket);
            }
            tickets.add(offered);
        }
    }

    /** The trips in the order of their arrival. */
    public ArrayList<Trip> getTrips()
    {
        return trips;
    }

    /** The tickets offered for one of this request's trips, named as the client names them. */
    public ArrayList<Ticket> getTickets(Trip trip)
    {
        return tickets.get(trips.indexOf(trip));
    }
}
