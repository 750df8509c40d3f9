/*
 * Read-only holder of a ticket period's year, week number and color; nothing in the class assigns
 * these fields.
 */
package de.rendavia.mticket.model.ticket;

public final class TicketPeriod {
	private String color;
	private int    year;
	private int    week;

	public final int getYear() {
		return this.year;
	}

	public final int getWeek() {
		return this.week;
	}

	public final String getColor() {
		return this.color;
	}

}
