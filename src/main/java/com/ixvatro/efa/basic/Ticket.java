package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A ticket offered for a trip: its key (e.g. SINGLE_TICKET), units, name and fare. */
public class Ticket implements Serializable
{
    private String key;
    private String units;
    private String name;
    private double fare = -1;
    private Object ticketExtension;

    public String getKey()
    {
        return key;
    }

    public String getUnits()
    {
        return units;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The price; negative when the planner gave none. */
    public double getFare()
    {
        return fare;
    }

    public void setFare(double fare)
    {
        this.fare = fare;
    }

    /** Data a ticketing system adds to the ticket, or null. */
    public Object getTicketExtension()
    {
        return ticketExtension;
    }

    public void setTicketExtension(Object ticketExtension)
    {
        this.ticketExtension = ticketExtension;
    }
}
