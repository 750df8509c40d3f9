package de.rendavia.mticket.model.receipt;

/**
 * The shop's answer for one receipt: a text and, if it can be downloaded, its link.
 */
public class ReceiptItem {

    private String text;
    private String link;

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }
}
