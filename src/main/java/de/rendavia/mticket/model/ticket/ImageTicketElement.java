package de.rendavia.mticket.model.ticket;

/**
 * The "linear" motion of an animated image.
 */
public class ImageTicketElement implements TicketShape {
}
