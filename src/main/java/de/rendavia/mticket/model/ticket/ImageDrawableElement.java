package de.rendavia.mticket.model.ticket;

/**
 * An image that moves along its shape.
 */
public class ImageDrawableElement extends ImageElement {

    private TicketShape content;

    @Override
    public String getType() {
        return "animated_image";
    }

    public TicketShape getContent() {
        return content;
    }
}
