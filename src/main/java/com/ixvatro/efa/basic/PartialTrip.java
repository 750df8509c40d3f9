package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One leg of a trip: a ride on a line, or a walk (individual transport). */
public class PartialTrip implements Serializable
{
    private Odv origin;
    private Odv destination;
    private Line line;
    private boolean individualTransport;
    private long plannedDepartureStamp;
    private long plannedArrivalStamp;
    private final ArrayList<Odv> passedStops = new ArrayList<>();

    public Odv getOrigin()
    {
        return origin;
    }

    public Odv getDestination()
    {
        return destination;
    }

    /** The line ridden; null for a walk. */
    public Line getLine()
    {
        return line;
    }

    public boolean isIndividualTransport()
    {
        return individualTransport;
    }

    public long getPlannedDepartureStamp()
    {
        return plannedDepartureStamp;
    }

    public long getPlannedArrivalStamp()
    {
        return plannedArrivalStamp;
    }

    /** The stops of the leg in order, its origin first and its destination last. */
    public List<Odv> getPassedStops()
    {
        return passedStops;
    }
}
