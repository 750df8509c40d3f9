/*
 * Template element of type "security_dots", with no fields of its own.
 */
package de.rendavia.mticket.model.ticket;

public class SecurityDotsElement extends TicketElement {

    @Override
    public String getType() {
        return "security_dots";
    }
}
