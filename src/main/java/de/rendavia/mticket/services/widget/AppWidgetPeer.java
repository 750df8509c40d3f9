/*
 * Persists one row per home-screen widget as a WidgetLayout, keyed by the platform's widget id.
 * find looks a widget up through the inherited queryAll, using a probe object. The key methods
 * bind only getWidgetId. addItemValues always writes the id, so the caller chooses it, not the
 * database.
 */
package de.rendavia.mticket.services.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.dao.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.widget.WidgetLayout;
import de.rendavia.mticket.storage.SqlPlaceholders;

import java.util.Collections;
import java.util.List;

/**
 * The widgets on the home screen (table appwidget): id, size (dp) and type (1 tickets, 2
 * products).
 */
public class AppWidgetPeer extends BaseDao {

    private static final String[] COLUMNS = {"widget_id", "width", "height", "type"};

    public AppWidgetPeer(Context context) {
        super(context, DatabaseProvider.getInstance(context));
    }

    /** The widget's layout, or null. */
    public WidgetLayout find(int widgetId) {
        // The probe's size and type are zeros and are never read, since only getWidgetId reaches
        // the query. The first row found is returned.
        List layouts = queryAll(Collections.singletonList(new WidgetLayout(widgetId, 0, 0, 0)), false, null);
        return layouts.isEmpty() ? null : (WidgetLayout) layouts.get(0);
    }

    @Override
    protected String getTableName() {
        return "appwidget";
    }

    @Override
    protected String getPrimaryKeyColumn() {
        return "widget_id";
    }

    @Override
    protected String[] getAllColumns() {
        return COLUMNS;
    }

    @Override
    protected String[] appendPrimaryKeyList(StringBuilder sb, List keys) {
        // Adds one placeholder per layout, each bound to that layout's widget id as a string, in
        // list order.
        SqlPlaceholders.appendPlaceholders(sb, keys.size());
        String[] args = new String[keys.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(((WidgetLayout) keys.get(i)).getWidgetId());
        }
        return args;
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sb, Object item) {
        sb.append("?");
        return new String[]{String.valueOf(((WidgetLayout) item).getWidgetId())};
    }

    @Override
    protected void addItemValues(ContentValues values, Object item) {
        WidgetLayout layout = (WidgetLayout) item;
        // Unlike the item table, the id is always written, because widget ids come from
        // AppWidgetManager callbacks.
        values.put("widget_id", layout.getWidgetId());
        values.put("width", layout.getWidth());
        values.put("height", layout.getHeight());
        values.put("type", layout.getType());
    }

    @Override
    protected Object createItem(Cursor cursor) {
        return WidgetLayout.fromCursor(cursor);
    }

    @Override
    protected String[] appendConstraints(StringBuilder sb) {
        return null;
    }

    @Override
    protected void addConstraints(ContentValues values) {
    }
}
