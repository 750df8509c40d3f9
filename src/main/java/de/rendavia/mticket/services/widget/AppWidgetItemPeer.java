/*
 * Persists widget list rows as ListItem objects. addItemValues and createItem convert between item
 * and row, and the key methods bind each item's id for lookups and deletes. The constraint hooks
 * add no condition and no value. A new item's id comes back from the database through onInserted.
 */
package de.rendavia.mticket.services.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.dao.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.widget.ListItem;
import de.rendavia.mticket.storage.SqlPlaceholders;

import java.util.List;

/**
 * The rows of the products widget (table widgetitem): favourites and top sellers with their
 * price and nearest station. A new item (id below 0) gets its id from the database, which is
 * then set on the item, so that storing it again replaces its row.
 */
public class AppWidgetItemPeer extends BaseDao {

    private static final String[] COLUMNS = {"_ID", "position", "type", "state", "title", "subtitle", "object_id", "price", "locname", "data"};

    public AppWidgetItemPeer(Context context) {
        super(context, DatabaseProvider.getInstance(context));
    }

    @Override
    protected String getTableName() {
        return "widgetitem";
    }

    @Override
    protected String getPrimaryKeyColumn() {
        return "_ID";
    }

    @Override
    protected String[] getAllColumns() {
        return COLUMNS;
    }

    @Override
    protected String[] appendPrimaryKeyList(StringBuilder sb, List keys) {
        // For three items this appends "?, ?, ?" and returns their ids as strings in the same
        // order, so placeholder i binds the id of item i. The list must hold only ListItem
        // objects, or the cast throws.
        SqlPlaceholders.appendPlaceholders(sb, keys.size());
        String[] args = new String[keys.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(((ListItem) keys.get(i)).getId());
        }
        return args;
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sb, Object item) {
        sb.append("?");
        return new String[]{String.valueOf(((ListItem) item).getId())};
    }

    @Override
    protected void addItemValues(ContentValues values, Object o) {
        ListItem item = (ListItem) o;
        // A negative id leaves _ID out so the database assigns one. A known id is written so the
        // row keeps it.
        if (item.getId() >= 0) {
            values.put("_ID", item.getId());
        }
        values.put("position", item.getPosition());
        values.put("type", item.getType());
        values.put("state", item.getState());
        values.put("title", item.getTitle());
        values.put("subtitle", item.getSubtitle());
        values.put("object_id", item.getObjectId());
        values.put("price", item.getPrice());
        values.put("locname", item.getLocation());
        values.put("data", item.getData());
    }

    @Override
    protected void onInserted(Object item, long rowId) {
        // The new row id is copied back only onto items that had none, so a later store writes
        // that id instead of adding another row.
        if (((ListItem) item).getId() < 0) {
            ((ListItem) item).setId(rowId);
        }
    }

    @Override
    protected Object createItem(Cursor cursor) {
        return ListItem.fromCursor(cursor);
    }

    @Override
    protected String[] appendConstraints(StringBuilder sb) {
        return null;
    }

    @Override
    protected void addConstraints(ContentValues values) {
    }
}
