package de.rendavia.mticket.model.sync;

import de.rendavia.mticket.model.ticket.TicketReference;

import java.util.List;
import java.util.Map;

/**
 * Which tickets to download: ids, one id, or one anonymous ticket's reference; compact leaves the
 * meta data out. A form hands its field values on in the same class (never sent).
 */
public class RequestParams {

    private List<String> ticket_ids;
    private String ticket_id;
    private TicketReference ticket;
    private boolean compact;
    private transient Map<String, String> values;

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    public void setTicketIds(List<String> ticketIds) {
        this.ticket_ids = ticketIds;
    }

    public void setTicketId(String ticketId) {
        this.ticket_id = ticketId;
    }

    public void setTicketReference(TicketReference ticket) {
        this.ticket = ticket;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /** An anonymous ticket's reference may be downloaded without credentials. */
    public boolean isAnonymousAllowed() {
        return ticket != null && ticket.isValid();
    }
}
