/*
 * Template element of type "inherit", with no fields of its own.
 */
package de.rendavia.mticket.model.ticket;

public class InheritElement extends TicketElement {

    @Override
    public String getType() {
        return "inherit";
    }
}
