package de.rendavia.mticket.model.sync;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A ticket sync: the references of the anonymous tickets on this device.
 */
public class SyncRequest {

    private final List<TicketReference> tickets = new ArrayList<>();

    public SyncRequest(List<BaseTicketMeta> anonymousTickets) {
        for (BaseTicketMeta meta : anonymousTickets) {
            tickets.add(meta.getTicketIdentifier());
        }
    }

    /** Without credentials the sync may still run for the device's anonymous tickets. */
    public boolean isAnonymousAllowed() {
        return !tickets.isEmpty();
    }
}
