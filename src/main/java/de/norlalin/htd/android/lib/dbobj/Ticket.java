/*
 * Holds one bought ticket as values fixed at construction. Every text field except id turns null
 * into an empty string, so callers can read them without null checks.
 */
package de.norlalin.htd.android.lib.dbobj;

/**
 * A bought ticket: its id, region, title and validity (dates as the server writes them).
 */
public class Ticket {
    private final String id;
    private final int kvpId;
    private final String title;
    private final String validFrom;
    private final String validUntil;
    private final String data;

    /**
     * Validity is kept as the server's text and not parsed, so no date format is checked here.
     */
    public Ticket(String id, int kvpId, String title, String validFrom, String validUntil, String data) {
        this.id = id;
        this.kvpId = kvpId;
        this.title = title == null ? "" : title;
        this.validFrom = validFrom == null ? "" : validFrom;
        this.validUntil = validUntil == null ? "" : validUntil;
        this.data = data == null ? "" : data;
    }

    public String getId() {
        return id;
    }

    public int getKvpId() {
        return kvpId;
    }

    public String getTitle() {
        return title;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public String getData() {
        return data;
    }
}
