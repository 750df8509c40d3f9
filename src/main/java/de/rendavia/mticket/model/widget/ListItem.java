/*
 * Row model for a widget list entry: id, position, state bits, type, object id, price, title,
 * subtitle, location text and a data payload. fromCursor builds one from a database row by column
 * name. The payload is kept either as a string or as a JsonObject, and getData turns the JSON into
 * a string on demand.
 */
package de.rendavia.mticket.model.widget;

import android.database.Cursor;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.location.LocationData;

public class ListItem extends BaseModel {
    private static final String TAG = ListItem.class.getSimpleName();
    private JsonObject mDataJson;
    private String mDataString;
    private long mId;
    /**
     * Final, so the object id set at construction cannot change.
     */
    private final long mObjectId;
    private String mPrice;
    private int mState;
    private String mSubtitle;
    private String mTitle;
    private int mType;
    private int mPosition;
    private String mLocation;

    public ListItem(long id, int position, int state, int type, long objectId, String price, String title, String subtitle, String locStr) {
        this.mId = id;
        this.mPosition = position;
        this.mState = state;
        this.mType = type;
        this.mObjectId = objectId;
        this.mPrice = price;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mLocation = locStr;
    }

    public final long getId() {
        return this.mId;
    }

    public final void setId(long id) {
        this.mId = id;
    }

    public final int getPosition() {
        return this.mPosition;
    }

    public final int getState() {
        return this.mState;
    }

    public final boolean isMarked() {
        // Bit 2 of the state is the mark flag; the other bits are left alone. Example: state 1
        // gives false, state 3 gives true.
        return (this.mState & 2) != 0;
    }

    public final void mark() {
        this.mState |= 2;
    }

    public final void unmark() {
        // Masking with -3 clears only bit 2. Example: state 3 becomes 1, and state 1 stays 1.
        this.mState &= -3;
    }

    public final int getType() {
        return this.mType;
    }

    public static ListItem fromCursor(Cursor c) {
        // The location text comes from the "locname" column and the id from "_ID". The data column
        // is passed through setData, so any JSON form is discarded.
        ListItem item = new ListItem(c.getLong(c.getColumnIndex("_ID")), c.getInt(c.getColumnIndex("position")), c.getInt(c.getColumnIndex("state")), c.getInt(c.getColumnIndex("type")), c.getLong(c.getColumnIndex("object_id")), c.getString(c.getColumnIndex("price")), c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("subtitle")), c.getString(c.getColumnIndex("locname")));
        item.setData(c.getString(c.getColumnIndex("data")));
        return item;
    }

    public final String getSubtitle() {
        return this.mSubtitle;
    }

    public final String getTitle() {
        return this.mTitle;
    }

    public final String getPrice() {
        return this.mPrice;
    }

    public final void setPrice(String price) {
        this.mPrice = price;
    }

    public final long getObjectId() {
        return this.mObjectId;
    }

    /**
     * Makes the string the only source of data by dropping any cached JsonObject.
     */
    public final void setData(String data) {
        this.mDataJson = null;
        this.mDataString = data;
    }

    public final String getData() {
        // serialize the JSON data lazily and cache the result
        if (this.mDataString == null && !GsonProvider.isEmpty(this.mDataJson)) {
            this.mDataString = this.mDataJson.toString();
        }
        return this.mDataString;
    }

    public final String getLocation() {
        return this.mLocation;
    }

    /**
     * Stores the location as Gson JSON for LocationData, while the constructor and fromCursor take
     * the text as given.
     */
    public final void setLocation(LocationData loc) {
        this.mLocation = GsonProvider.getGson().toJson(loc, LocationData.class);
    }
}
