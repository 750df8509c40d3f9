package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;

/** An option a product asks for or an order carries (validFrom, validUntil, zoneFrom, zoneTo, originStop, ticketHolder). */
public class MentzTicketingCustomOption implements Serializable
{
    private String name;
    private String title;
    private boolean required;

    public MentzTicketingCustomOption(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getTitle()
    {
        return title;
    }

    /** The product cannot be bought without it. */
    public boolean isRequired()
    {
        return required;
    }

    /** An option is known by its name. */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof MentzTicketingCustomOption && name.equals(((MentzTicketingCustomOption) other).name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
}
