package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A line of the network: its number and name, where it goes, and its keys in the planner. */
public class Line implements Serializable
{
    private String efaLineId;
    private String name;
    private String number;
    private String description;
    private String destination;
    private String net;
    private String branch;
    private String id;

    /** The planner's own key of the line (its stateless id). */
    public String getEfaLineID()
    {
        return efaLineId;
    }

    public String getName()
    {
        return name;
    }

    public String getNumber()
    {
        return number;
    }

    public String getDescription()
    {
        return description;
    }

    public String getDestination()
    {
        return destination;
    }

    public String getNet()
    {
        return net;
    }

    public String getBranch()
    {
        return branch;
    }

    public String getId()
    {
        return id;
    }
}
