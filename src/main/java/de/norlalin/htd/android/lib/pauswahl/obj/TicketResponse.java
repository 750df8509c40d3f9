/*
 * Builds Ticket objects from a reply element. Either the element is itself a ticket, or every
 * ticket element beneath it is read in document order. Each ticket takes its attributes and its
 * whole text content.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.dbobj.Ticket;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The tickets of a purchase reply: each {@code <ticket id kvpId title validFrom validUntil>}
 * with its ticket data as text.
 */
public class TicketResponse {
    private final Collection<Ticket> tickets = new ArrayList<Ticket>();

    public TicketResponse(Node node) {
        NodeList list = node.getNodeName().equals("ticket") ? null : ((Element) node).getElementsByTagName("ticket");
        if (list == null) {
            add((Element) node);
        } else {
            for (int i = 0; i < list.getLength(); i++) {
                add((Element) list.item(i));
            }
        }
    }

    private void add(Element e) {
        // A missing or empty kvpId attribute becomes -1; a non-numeric one makes parseInt throw
        // NumberFormatException.
        int kvp = e.getAttribute("kvpId").length() > 0 ? Integer.parseInt(e.getAttribute("kvpId")) : -1;
        tickets.add(new Ticket(e.getAttribute("id"), kvp, e.getAttribute("title"), e.getAttribute("validFrom"),
                e.getAttribute("validUntil"), e.getTextContent()));
    }

    public Collection<Ticket> getTickets() {
        return tickets;
    }
}
