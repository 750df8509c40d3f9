package de.rendavia.mticket.model.buy;

import de.rendavia.mticket.model.ticket.Ticket2;

import java.util.Map;

/**
 * The reply to a purchase; its data holds the tickets bought, by purchase id.
 */
public class ProductBuyInfo {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private Map<String, Ticket2> tickets;

        public Map<String, Ticket2> getTickets() {
            return tickets;
        }
    }
}
