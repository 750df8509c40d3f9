/*
 * Links a ticket id to a customer code, with a runtime validity flag; toString is the only way the
 * customer code is read back out.
 */
package de.rendavia.mticket.model.ticket;

public final class TicketReference {
	private String ticket_id;
	private String customer_code;
	/**
	 * Declared transient, so Java serialization skips it; it holds state set through setValid.
	 */
	private transient boolean valid;

	public final String getTicketId() {
		return this.ticket_id;
	}

	public final void setTicketId(final String ticketId) {
		this.ticket_id = ticketId;
	}

	public final void setCustomerCode(final String customerCode) {
		this.customer_code = customerCode;
	}

	public final boolean isValid() {
		return this.valid;
	}

	public final void setValid(final boolean validTicketRef) {
		this.valid = validTicketRef;
	}

	@Override
	public final String toString() {
		return "ticket_id=" + this.ticket_id + " customer_code=" + this.customer_code;
	}

}
