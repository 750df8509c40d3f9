/*
 * Template element of type "gradient_color": an orientation string and a list of colour strings,
 * returned as the template gave them.
 */
package de.rendavia.mticket.model.ticket;

import java.util.List;

public class GradientElement extends TicketElement {

    private String orientation;
    private List<String> colors;

    @Override
    public String getType() {
        return "gradient_color";
    }

    public String getOrientation() {
        return orientation;
    }

    public List<String> getColors() {
        return colors;
    }
}
