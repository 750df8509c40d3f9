package de.rendavia.mticket.model.ticket;

/**
 * An element of a ticket template ("type" picks the subclass, see TicketComponentDeserializer).
 * It declares no "type" field, as TicketTextElement declares its own.
 */
public abstract class TicketElement {

    private String name;

    /** The element's name in the template (for error reports). */
    public String getName() {
        return name;
    }

    public abstract String getType();

    /** Puts this element into the layout's header; by default as its image. */
    public void applyTo(TicketLayout layout) {
        layout.getHeader().getContent().setImage(this);
    }
}
