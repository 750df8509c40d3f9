package de.rendavia.mticket.model.ticket;

/**
 * The motion of an animated image ("linear" or "circular", see TicketShapeDeserializer).
 */
public interface TicketShape {
}
