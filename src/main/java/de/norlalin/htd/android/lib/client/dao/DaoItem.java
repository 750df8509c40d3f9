package de.norlalin.htd.android.lib.client.dao;

import java.io.Serializable;
import java.util.Vector;

/**
 * A stored list entry: its id and its place in the list.
 */
public class DaoItem implements Serializable {
    protected String id = "";
    protected int position;
    protected Vector paramList;

    public String getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }
}
