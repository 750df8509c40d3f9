/*
 * Immutable disruption report as read from the disruption table; its page may come as inline HTML
 * or as a URL, and either of these may be null.
 */
package de.norlalin.htd.android.lib.ausk;

import java.util.Calendar;

/**
 * A disruption report: text, and a page given as HTML or URL.
 */
public class Disruption {
    private final Calendar date;
    private final String text;
    private final String htmlData;
    private final String url;

    public Disruption(Calendar date, String text, String htmlData, String url) {
        this.date = date;
        // Null text becomes "", so callers can use it without a null check.
        this.text = text == null ? "" : text;
        this.htmlData = htmlData;
        this.url = url;
    }

    public Calendar getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getHtmlData() {
        return htmlData;
    }

    public String getUrl() {
        return url;
    }
}
