package de.rendavia.mticket.model.ticket;

/**
 * An image element's content that is a plain picture, with how it is scaled.
 */
public class ImageSource implements TicketShape {

    private String scale = "fit";

    /** "fit" (whole picture) or "crop" (filled). */
    public String getScale() {
        return scale;
    }
}
