package de.rendavia.mticket.view.indicator;

import android.content.Context;
import android.widget.TextView;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.QrCodeElement;
import de.rendavia.mticket.model.ticket.TicketInfo;

/**
 * The ticket's code as the inspection reads it (the element's text; the ticket's purchase id
 * when the element has none).
 */
public class QrCodeView extends TextView {

    private final QrCodeElement element;
    private final BaseTicketMeta meta;

    public QrCodeView(Context context, QrCodeElement element, TicketInfo ticket, BaseTicketMeta meta) {
        super(context);
        this.element = element;
        this.meta = meta;
    }

    public void refreshCode() {
        setText(element.getText() != null ? element.getText() : meta.getPurchaseId());
    }
}
