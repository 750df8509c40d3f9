package de.rendavia.mticket.fragment.ticketlist;

/**
 * The status a ticket row shows: its text and the theme attribute of its background colour.
 */
public class TicketStatusInfo {

    public int backgroundColorAttr;
    public CharSequence text;
}
