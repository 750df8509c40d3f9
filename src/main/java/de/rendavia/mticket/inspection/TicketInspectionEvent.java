package de.rendavia.mticket.inspection;

/**
 * A ticket inspection that has begun (while it runs, no purchase may start).
 */
public class TicketInspectionEvent {
}
