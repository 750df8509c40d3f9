/*
 * Settings of the "dot_sequence" element, which draws a row of dots. The field initialisers give a
 * row of five dots, one second per step, in 16-unit cells, until template values replace them.
 */
package de.rendavia.mticket.model.ticket;

/**
 * A row of dots in which one dot moves on every interval (a security element against copies).
 */
public class DotSequenceSpec extends TicketElement {

    private boolean reverse;
    private int count = 5;
    private float cell_width = 16;
    /**
     * An active dot of 12 and an inactive one of 6 both fit inside the default cell width of 16.
     */
    private float active_size = 12;
    private float inactive_size = 6;
    private String active_color = "#FFFFFF";
    /**
     * The colour is in #AARRGGBB form: white at alpha 0x80, about half opaque, so inactive dots
     * look dimmer than the fully opaque white active dot.
     */
    private String inactive_color = "#80FFFFFF";
    private float interval_seconds = 1;

    @Override
    public String getType() {
        return "dot_sequence";
    }

    public boolean isReverse() {
        return reverse;
    }

    public int getCount() {
        return count;
    }

    public float getCellWidth() {
        return cell_width;
    }

    public float getActiveSize() {
        return active_size;
    }

    public float getInactiveSize() {
        return inactive_size;
    }

    public String getActiveColor() {
        return active_color;
    }

    public String getInactiveColor() {
        return inactive_color;
    }

    public float getIntervalSeconds() {
        return interval_seconds;
    }
}
