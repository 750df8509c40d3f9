package de.rendavia.mticket.model.sync;

import de.rendavia.mticket.model.resource.Resource;

import java.util.List;

/**
 * The reply to a ticket sync: the customer's ticket and purchase ids, and the colour file.
 */
public class SyncResponse {

    private List<String> ticket_ids;
    private List<String> purchase_ids;
    private Resource template_colors;

    public List<String> getTicketIds() {
        return ticket_ids;
    }

    public List<String> getPurchaseIds() {
        return purchase_ids;
    }

    public Resource getTemplateColorsResource() {
        return template_colors;
    }
}
