/*
 * Template element of type "color" that goes into the header's background through applyTo, where
 * other elements default to the right-hand image.
 */
package de.rendavia.mticket.model.ticket;

public class ColorBlockElement extends TicketElement {

    private String color;

    @Override
    public String getType() {
        return "color";
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public void applyTo(TicketLayout layout) {
        layout.getHeader().getContent().setColorBlock(this);
    }
}
