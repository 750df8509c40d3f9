package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A place of the journey planner (origin, destination, via): a stop, an address, a point. */
public class Odv implements Serializable
{
    public static final String TYPE_ODV_STOP = "stop";
    public static final String TYPE_ODV_ANY_STOP = "any";
    /** An address; its id is the address's text, which the planner resolves. */
    public static final String TYPE_ODV_ADDRESS = "address";

    private String type;
    private String id;
    private String statelessId;
    private String name;
    private String platform;
    private double coordX = -1.0;
    private double coordY = -1.0;
    private long plannedTime;
    private long realTime;
    private AdditionalStopInformation additionalStopInformation;

    public Odv()
    {
    }

    public Odv(String type, String id, String name)
    {
        this.type = type;
        this.id = id;
        this.statelessId = id;
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public String getID()
    {
        return id;
    }

    public void setID(String id)
    {
        this.id = id;
    }

    public String getStatelessID()
    {
        return statelessId;
    }

    public void setStatelessID(String statelessId)
    {
        this.statelessId = statelessId;
    }

    public String getNameWithoutPlatform()
    {
        return name;
    }

    /** The platform, or null when the place has none. */
    public String getPlatformString()
    {
        return platform;
    }

    /** -1.0 when the place has no coordinates. */
    public double getCoordX()
    {
        return coordX;
    }

    public double getCoordY()
    {
        return coordY;
    }

    /** Planned time of the stop event, in milliseconds since 1970. */
    public long getPlannedTime()
    {
        return plannedTime;
    }

    public long getRealTime()
    {
        return realTime;
    }

    /** Arrival and departure of a stop passed on a leg. */
    public AdditionalStopInformation getAdditionalStopInformation()
    {
        return additionalStopInformation;
    }

    public static class AdditionalStopInformation implements Serializable
    {
        public long arrivalPlannedTime;
        public long arrivalRealTime;
        public long departurePlannedTime;
        public long departureRealTime;
    }
}
