/*
 * Keeps a user message and its read flag. For a message with a stored id, every change to the flag
 * is also written to the database through DatabaseHelper. A message built without an id (-1) keeps
 * the change in memory only.
 */
package de.norlalin.htd.android.lib.dbobj;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DatabaseHelper;

import java.util.Date;

/**
 * A message to the user; marking it read is stored at once.
 */
public class Message2 {
    private long id = -1;
    private final String title;
    private final String text;
    private final Date date;
    private boolean read;

    public Message2(String title, String text, boolean read) {
        // A new message gets id -1 and the current date, so setRead never writes it to the
        // database.
        this(-1, title, text, new Date(), read);
    }

    public Message2(long id, String title, String text, Date date, boolean read) {
        this.id = id;
        this.title = title == null ? "" : title;
        this.text = text == null ? "" : text;
        this.date = date;
        this.read = read;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public int getIcon() {
        // Picks the plain or the new-message drawable, depending on the read flag.
        return read ? R.drawable.ic_post : R.drawable.ic_post_new;
    }

    public void setRead(boolean read) {
        this.read = read;
        // The field is set before this check, so the object reflects the change even when no row
        // is written.
        if (id >= 0) {
            DatabaseHelper.getInstance(AppHelper.getContext()).setMessageRead(id, read);
        }
    }
}
