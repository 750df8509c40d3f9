package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A departure at a stop: the line with its direction, the platform and the time. */
public class Departure implements Serializable
{
    private Line line;
    private String platform;
    private long plannedTime;

    public Line getLine()
    {
        return line;
    }

    /** The platform, or null when the stop has none. */
    public String getPlatform()
    {
        return platform;
    }

    /** Planned time in milliseconds since 1970. */
    public long getPlannedTime()
    {
        return plannedTime;
    }
}
