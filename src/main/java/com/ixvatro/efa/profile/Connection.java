package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;

/** A trip request the user made: from where to where. */
public class Connection implements Serializable
{
    private final Odv origin;
    private final Odv destination;

    public Connection(Odv origin, Odv destination)
    {
        this.origin = origin;
        this.destination = destination;
    }

    public Odv getOrigin()
    {
        return origin;
    }

    public Odv getDestination()
    {
        return destination;
    }
}
