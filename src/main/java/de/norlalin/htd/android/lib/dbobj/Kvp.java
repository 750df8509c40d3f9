/*
 * Adds only a name getter to a region row, and passes all eight constructor values to DbObject
 * unchanged.
 */
package de.norlalin.htd.android.lib.dbobj;

/**
 * A region (transport association) as stored.
 */
public class Kvp extends DbObject {
    public Kvp(String id, String title, int position, String subtitle, String parameters, String extra,
            String active, String registrationUrl) {
        super(id, title, position, subtitle, parameters, extra, active, registrationUrl);
    }

    /**
     * The name is the title field.
     */
    public String getName() {
        return title;
    }
}
