package de.rendavia.mticket.exception;

import de.rendavia.mticket.ticket.RenteroTicketActivity;

public class TicketNotFoundException extends RenteroTicketActivity.TicketNotFoundException {
    private static final long serialVersionUID = 6103082174975999362L;

    /**
     * str is the ticket id and goes into the message unchanged. A null id shows as "null".
     */
    public TicketNotFoundException(String str) {
        super("Ticket with id " + str + " does not exist or has no template");
    }
}
