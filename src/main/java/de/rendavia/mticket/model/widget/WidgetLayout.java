/*
 * Value holder for one widget's id, width, height and type, either built directly or read from a
 * cursor row by column name.
 */
package de.rendavia.mticket.model.widget;

import android.database.Cursor;

import de.rendavia.mticket.model.BaseModel;

public final class WidgetLayout extends BaseModel {
    private int mHeight;
    private int mType;
    private int mWidgetId;
    private int mWidth;

    /**
     * The widget id and type have no setters, so they stay fixed after construction; width and
     * height can be changed.
     */
    public WidgetLayout(int widgetId, int width, int height, int type) {
        this.mWidgetId = widgetId;
        this.mWidth = width;
        this.mHeight = height;
        this.mType = type;
    }

    public final int getWidgetId() {
        return this.mWidgetId;
    }

    public final int getWidth() {
        return this.mWidth;
    }

    public final void setWidth(int width) {
        this.mWidth = width;
    }

    public final int getHeight() {
        return this.mHeight;
    }

    public final void setHeight(int height) {
        this.mHeight = height;
    }

    public final int getType() {
        return this.mType;
    }

    public static WidgetLayout fromCursor(Cursor c) {
        // Reads the "widget_id", "width", "height" and "type" columns as ints, in the order the
        // constructor expects.
        return new WidgetLayout(c.getInt(c.getColumnIndex("widget_id")), c.getInt(c.getColumnIndex("width")), c.getInt(c.getColumnIndex("height")), c.getInt(c.getColumnIndex("type")));
    }
}
