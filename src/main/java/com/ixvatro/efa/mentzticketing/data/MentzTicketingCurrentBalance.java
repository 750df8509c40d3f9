package com.ixvatro.efa.mentzticketing.data;

import java.util.Map;

/** The customer's credits by credit key, shown at the top of the order list. */
public class MentzTicketingCurrentBalance extends MentzTicketingPurchasedTicket
{
    private final Map<String, Integer> credits;

    public MentzTicketingCurrentBalance(Map<String, Integer> credits)
    {
        this.credits = credits;
    }

    public Map<String, Integer> getCredits()
    {
        return credits;
    }
}
