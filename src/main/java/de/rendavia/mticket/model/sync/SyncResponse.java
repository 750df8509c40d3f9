package de.rendavia.mticket.model.sync;

import de.rendavia.mticket.model.credit.Ticket2;
import de.rendavia.mticket.model.resource.Resource;

import java.util.List;

/**
 * The reply to a ticket sync: the customer's credits, the purchase ids of the tickets, and the
 * colour file.
 */
public class SyncResponse {

    private List<Ticket2> credits;
    private List<String> purchase_ids;
    private Resource template_colors;

    public List<Ticket2> getTicketIds() {
        return credits;
    }

    public List<String> getPurchaseIds() {
        return purchase_ids;
    }

    public Resource getTemplateColorsResource() {
        return template_colors;
    }
}
