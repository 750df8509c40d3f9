package de.rendavia.mticket.model.ticket;

/**
 * The "circular" motion of an animated image.
 */
public class CircularShape implements TicketShape {
}
