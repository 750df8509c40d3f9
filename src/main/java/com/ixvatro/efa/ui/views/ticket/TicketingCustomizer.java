package com.ixvatro.efa.ui.views.ticket;

import com.ixvatro.efa.basic.Ticket;

/** A client's changes to how tickets are shown; AppConfig.Ticketing_Customizer holds the one in use. */
public class TicketingCustomizer
{
    /** Sets the ticket's shown name where the client names it otherwise; true when it did. */
    public boolean customizeTicketName(Ticket ticket)
    {
        return false;
    }
}
