package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A trip found by the journey planner: its legs, the via stops among them and its fare zones. */
public class Trip implements Serializable
{
    private Odv origin;
    private Odv destination;
    private final ArrayList<PartialTrip> partialTrips = new ArrayList<>();
    private final ArrayList<Integer> viaIndices = new ArrayList<>();
    private final ArrayList<String> tariffZones = new ArrayList<>();

    public Odv getOrigin()
    {
        return origin;
    }

    public Odv getDestination()
    {
        return destination;
    }

    public List<PartialTrip> getPartialTrips()
    {
        return partialTrips;
    }

    /** Indices of the legs that end at a via stop; empty for a trip without via. */
    public List<Integer> getViaIndices()
    {
        return viaIndices;
    }

    public List<String> getTariffZones()
    {
        return tariffZones;
    }
}
