/*
 * Template element of type "gyroscope_image", with no fields of its own.
 */
package de.rendavia.mticket.model.ticket;

public class GyroscopeImageElement extends TicketElement {

    @Override
    public String getType() {
        return "gyroscope_image";
    }
}
