/*
 * Enumerates the ticket list tabs with fixed page numbers 0 to 2, so a tab can be stored in a
 * Bundle as an int and mapped back.
 */
package de.rendavia.mticket.fragment.ticketlist;

public enum TicketListTabId {
    VALID(0),

    CREDIT(1),

    EXPIRED(2);

    private final int page;

    TicketListTabId(int page) {
        this.page = page;
    }

    public final int toInt() {
        return this.page;
    }


    // Lookup

    public static TicketListTabId fromInt(int page) {
        // Linear search; a number outside 0 to 2 returns null, which callers must check.
        TicketListTabId[] values = values();
        for (TicketListTabId id : values) {
            if (id.page == page) {
                return id;
            }
        }
        return null;
    }
}
