/*
 * Template element typed "countdown_security_method", with no data beyond its name.
 */
package de.rendavia.mticket.model.ticket;

public class CountdownSecurityElement extends TicketElement {

    @Override
    public String getType() {
        return "countdown_security_method";
    }
}
