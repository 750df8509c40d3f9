/*
 * Template element of type "analog_clock" whose only data is a colour string.
 */
package de.rendavia.mticket.model.ticket;

public class ClockElement extends TicketElement {

    private String color;

    @Override
    public String getType() {
        return "analog_clock";
    }

    public String getColor() {
        return color;
    }
}
