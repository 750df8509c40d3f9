package de.rendavia.mticket.exception;

import de.rendavia.mticket.ticket.RenteroTicketActivity;

public class TicketNotFoundException extends RenteroTicketActivity.TicketNotFoundException {
    private static final long serialVersionUID = 6103082174975999362L;

    /**
     * The ticket id goes into the message unchanged. A null id shows as "null".
     */
    public TicketNotFoundException(String ticketId) {
        super("Ticket with id " + ticketId + " does not exist or has no template");
    }
}
