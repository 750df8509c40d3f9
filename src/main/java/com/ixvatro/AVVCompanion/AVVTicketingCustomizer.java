/*
 * Gives single tickets a localised name from I18n, chosen by key and units. Adult or child single
 * tickets with units K, or with N1 to N3, are renamed. The return value tells whether a name was
 * set.
 */
package com.ixvatro.AVVCompanion;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;

class AVVTicketingCustomizer extends TicketingCustomizer
{
    @Override
    public boolean customizeTicketName(Ticket ticket)
    {
        boolean retVal = true;

        // Keys must match exactly, while units ignore case. E.g. key SINGLE_TICKET with units "n2"
        // reaches the third branch, while key "single_ticket" matches no branch and returns false.
        if("SINGLE_TICKET".equals(ticket.getKey()) && "K".equalsIgnoreCase(ticket.getUnits()))
        {
            ticket.setName(I18n.get("Ticket.SINGLE_TICKET.Kurzstrecke"));
        }
        else if("SINGLE_TICKET.Child".equals(ticket.getKey()) && "K".equalsIgnoreCase(ticket.getUnits()))
        {
            ticket.setName(I18n.get("Ticket.SINGLE_TICKET.Kurzstrecke.Child"));
        }
        else if("SINGLE_TICKET".equals(ticket.getKey()) && ("N1".equalsIgnoreCase(ticket.getUnits()) || "N2".equalsIgnoreCase(ticket.getUnits()) || "N3".equalsIgnoreCase(ticket.getUnits())))
        {
            ticket.setName(I18n.get("Ticket.SINGLE_TICKET.Nachtticket"));
        }
        else if("SINGLE_TICKET.Child".equals(ticket.getKey()) && ("N1".equalsIgnoreCase(ticket.getUnits()) || "N2".equalsIgnoreCase(ticket.getUnits()) || "N3".equalsIgnoreCase(ticket.getUnits())))
        {
            ticket.setName(I18n.get("Ticket.SINGLE_TICKET.Nachtticket.Child"));
        }
        else
        {
            retVal = false;
        }

        return retVal;
    }
}
