package de.rendavia.mticket.model.ticket;

/**
 * The ticket's code (the content the inspection reads).
 */
public class QrCodeElement extends TicketTextElement {

    @Override
    public String getType() {
        return "qr_code";
    }
}
