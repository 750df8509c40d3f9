/*
 * Produces the HeaderContent for a ticket view. It returns the header style's own content when the
 * template supplies one. Otherwise it builds a fresh content from the meta title and description,
 * each wrapped in a plain text element.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.HeaderContent;
import de.rendavia.mticket.model.ticket.HeaderStyle;
import de.rendavia.mticket.model.ticket.TicketInfo;
import de.rendavia.mticket.model.ticket.TicketTextElement;

/**
 * The content of a ticket's header: the template's own, else the ticket's title and description
 * as title and subtitle.
 */
public class HeaderBuilder {

    private final BaseTicketMeta meta;
    private final TicketInfo info;

    public HeaderBuilder(Context context, BaseTicketMeta meta, TicketInfo info) {
        this.meta = meta;
        this.info = info;
    }

    public HeaderContent build() {
        // Only a style with non-null content short-circuits; a missing style or a style without
        // content both fall through to the meta-derived header.
        HeaderStyle style = info.getContent().getHeader();
        if (style != null && style.getContent() != null) {
            return style.getContent();
        }
        HeaderContent content = new HeaderContent();
        content.setTitle(text(meta.getTitle()));
        content.setSubtitle(text(meta.getDescription()));
        return content;
    }

    private static TicketTextElement text(String value) {
        TicketTextElement element = new TicketTextElement();
        element.setText(value);
        return element;
    }
}
