package de.rendavia.mticket.model.ticket;

/**
 * A text showing the ticket's current period (its text is the date format).
 */
public class PeriodElement extends TicketTextElement {

    @Override
    public String getType() {
        return "period";
    }
}
