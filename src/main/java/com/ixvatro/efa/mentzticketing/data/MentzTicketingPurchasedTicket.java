/*
 * Holds one bought ticket as the server lists it and answers questions about it. The options are
 * kept as name-to-text pairs in the order they were inserted. getCustomOptions rewraps those pairs
 * as option objects, and getOption reads a single value. isValid parses validFrom and validUntil
 * with MentzTicketingManager's ticketing-system format and compares them with that class's
 * server-based clock.
 */
package com.ixvatro.efa.mentzticketing.data;

import com.ixvatro.efa.mentzticketing.MentzTicketingManager;

import java.io.Serializable;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bought ticket as the server lists it: its options (validFrom and validUntil in the ticketing
 * system's date-time format among them), holder, barcode (a Base64 image) and time of purchase.
 */
public class MentzTicketingPurchasedTicket implements Serializable
{
    private String ticketID;
    private String sku;
    private String ticketName;
    private float price;
    /**
     * Because this is a LinkedHashMap, getCustomOptions and toString list the options in insertion
     * order.
     */
    private LinkedHashMap<String, String> options = new LinkedHashMap<>();
    private String userName;
    private String gender;
    private String birthdate;
    private String barcode;
    private String description;
    private long transactionTime;

    public String getTicketID()
    {
        return ticketID;
    }

    public String getSku()
    {
        return sku;
    }

    public String getTicketName()
    {
        return ticketName;
    }

    public float getPrice()
    {
        return price;
    }

    public Map<MentzTicketingCustomOption, Object> getCustomOptions()
    {
        // A new map is built on every call, so changes to the returned map do not reach this
        // ticket. Each key carries only its name, so title stays null and required stays false.
        Map<MentzTicketingCustomOption, Object> customOptions = new LinkedHashMap<>();
        for (Map.Entry<String, String> option : options.entrySet())
        {
            // Options are equal when their names are equal, so the keys stay unique just as the
            // names in options do.
            customOptions.put(new MentzTicketingCustomOption(option.getKey()), option.getValue());
        }
        return customOptions;
    }

    /** The value of one option, or null. */
    public String getOption(String name)
    {
        return options.get(name);
    }

    public String getUserName()
    {
        return userName;
    }

    public String getGender()
    {
        return gender;
    }

    public String getBirthdate()
    {
        return birthdate;
    }

    public String getBarcode()
    {
        return barcode;
    }

    public String getDescription()
    {
        return description;
    }

    /** Milliseconds since 1970. */
    public long getTransactionTime()
    {
        return transactionTime;
    }

    /** Valid now (the server's time) by its validFrom and validUntil. */
    public boolean isValid()
    {
        try
        {
            long now = MentzTicketingManager.nowTimeStamp();
            // Validity is the half-open range validFrom ≤ now < validUntil. For a ticket valid
            // from 10:00 to 11:00, now at 11:00 gives false.
            return MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(options.get("validFrom")).getTime() <= now
                    && now < MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(options.get("validUntil")).getTime();
        }
        catch (ParseException | NullPointerException ex)
        {
            // A missing validFrom or validUntil, or text the format cannot read, makes the ticket
            // count as not valid instead of throwing.
            return false;
        }
    }

    @Override
    public String toString()
    {
        // Prints the id, the name and the options in insertion order.
        return ticketID + " " + ticketName + " " + options;
    }
}
