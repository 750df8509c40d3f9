package de.rendavia.mticket.model.ticket;

/**
 * The header of a ticket template: its content and how it is shown.
 */
public class HeaderStyle {

    private HeaderContent content;
    private boolean compact;
    private int period_unit;
    private int dot_style = 16;

    public HeaderContent getContent() {
        return content;
    }

    public void setContent(HeaderContent content) {
        this.content = content;
    }

    public boolean isCompact() {
        return compact;
    }

    public int getPeriodUnit() {
        return period_unit;
    }

    /** The height (dp) of the header's dot sequence. */
    public int getDotStyle() {
        return dot_style;
    }
}
