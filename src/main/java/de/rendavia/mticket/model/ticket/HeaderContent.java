package de.rendavia.mticket.model.ticket;

/**
 * The areas of a ticket header: a colour block as background, the logo left, title on top,
 * subtitle at the bottom and an image right.
 */
public class HeaderContent {

    private TicketElement background;
    private TicketElement left;
    private TicketElement top;
    private TicketElement bottom;
    private TicketElement right;

    public TicketElement getBackground() {
        return background;
    }

    public TicketElement getLeft() {
        return left;
    }

    public TicketElement getTop() {
        return top;
    }

    public TicketElement getBottom() {
        return bottom;
    }

    public TicketElement getRight() {
        return right;
    }

    public void setColorBlock(TicketElement colorBlock) {
        this.background = colorBlock;
    }

    public void setLogo(TicketElement logo) {
        this.left = logo;
    }

    public void setTitle(TicketElement title) {
        this.top = title;
    }

    public void setSubtitle(TicketElement subtitle) {
        this.bottom = subtitle;
    }

    public void setImage(TicketElement image) {
        this.right = image;
    }
}
