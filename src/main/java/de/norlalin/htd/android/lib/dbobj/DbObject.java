/*
 * Holds one region row as values set once in the constructor and read through getters. A null
 * subtitle, parameters or extra becomes an empty string, while id, title, active and
 * registrationUrl keep null as given.
 */
package de.norlalin.htd.android.lib.dbobj;

/**
 * A region row of the database.
 */
public class DbObject {
    protected String id;
    protected String title;
    protected int position;
    protected String subtitle;
    protected String parameters;
    protected String extra;
    protected String active;
    protected String registrationUrl;

    public DbObject(String id, String title, int position, String subtitle, String parameters, String extra,
            String active, String registrationUrl) {
        this.id = id;
        this.title = title;
        this.position = position;
        // Only these three text fields are normalised, so callers can test their length without a
        // null check; the other strings may still be null.
        this.subtitle = subtitle == null ? "" : subtitle;
        this.parameters = parameters == null ? "" : parameters;
        this.extra = extra == null ? "" : extra;
        this.active = active;
        this.registrationUrl = registrationUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns the constant "0" whatever the fields hold; Kvp inherits it unchanged.
     */
    public String getTypeCode() {
        return "0";
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getParameters() {
        return parameters;
    }

    public String getExtra() {
        return extra;
    }

    public String getActive() {
        return active;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }
}
