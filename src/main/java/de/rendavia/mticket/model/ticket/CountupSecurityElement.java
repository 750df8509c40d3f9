/*
 * Template element typed "countup_security_method", with no data beyond its name.
 */
package de.rendavia.mticket.model.ticket;

public class CountupSecurityElement extends TicketElement {

    @Override
    public String getType() {
        return "countup_security_method";
    }
}
