/*
 * Runs the lifecycle shared by both list widgets. onUpdate makes sure each widget has a stored
 * layout before setting its views. A size change is stored and the list is asked to reload. A
 * deletion drops the widget's row. Subclasses supply the type, the reload intent and the work
 * behind an update or a click.
 */
package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import de.rendavia.mticket.model.widget.WidgetLayout;
import de.rentero.mobile.android.R;

import java.util.Collections;

/**
 * A widget with a list (rows from AppWidgetService): it keeps each widget's size, builds its
 * views, and dispatches row clicks (onItemClick) and list updates (ACTION_UPDATE: onUpdateList).
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_UPDATE = BaseAppWidgetProvider.class.getName() + ".ACTION_UPDATE";
    public static final String ACTION_ITEM_CLICK = BaseAppWidgetProvider.class.getName() + ".ACTION_ITEM_CLICK";
    public static final String EXTRA_WIDGET_TYPE = BaseAppWidgetProvider.class.getName() + ".WIDGET_TYPE";

    /** The widget type (1 tickets, 2 products). */
    public abstract int getType();

    protected abstract void onUpdateList(Context context);

    protected abstract void onItemClick(Context context, Intent intent);

    @NonNull
    protected abstract PendingIntent createReloadPendingIntent(Context context);

    /** Called once when the library starts: the widgets' lists are brought up to date. */
    public static void init(Context context) {
        // Both widget types are refreshed whether or not any widgets exist. The tickets list is
        // updated, while the products list is only redrawn from its stored rows, not recomputed.
        TicketsAppWidgetProvider.updateTickets(context);
        ProductsAppWidgetProvider.refreshProductsList(context);
    }

    /** Stops the repeating update the pending intent stands for. */
    protected static void removeUpdates(Context context, PendingIntent intent) {
        // A null intent, as a FLAG_NO_CREATE lookup returns when it finds nothing, means no alarm
        // was set, so there is nothing to cancel.
        if (intent != null) {
            ((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
            intent.cancel();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The custom actions are handled before super, so AppWidgetProvider never sees them. Every
        // other broadcast goes through its usual dispatch.
        if (ACTION_UPDATE.equals(intent.getAction())) {
            onUpdateList(context);
        } else if (ACTION_ITEM_CLICK.equals(intent.getAction())) {
            onItemClick(context, intent);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        AppWidgetPeer peer = new AppWidgetPeer(context);
        for (int id : widgetIds) {
            WidgetLayout layout = peer.find(id);
            // A widget without a stored row gets one with zero size and this provider's type, so
            // the row factory and later lookups find it.
            if (layout == null) {
                layout = new WidgetLayout(id, 0, 0, getType());
                peer.insert(layout);
            }
            manager.updateAppWidget(id, onCreateViews(context, layout));
        }
        onUpdateList(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle options) {
        // Stores the minimum width and the maximum height. The notify below makes the list's
        // factory run onDataSetChanged, which rereads this height to choose its size mode.
        WidgetLayout layout = new WidgetLayout(widgetId, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT), getType());
        new AppWidgetPeer(context).insert(layout);
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.rentero_widget_list);
    }

    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        AppWidgetPeer peer = new AppWidgetPeer(context);
        for (int id : widgetIds) {
            peer.deleteAll(Collections.singletonList(new WidgetLayout(id, 0, 0, 0)), false);
        }
    }

    /** The widget's views: the list (rows from AppWidgetService), its empty text and reload. */
    protected RemoteViews onCreateViews(Context context, WidgetLayout layout) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rentero_widget);
        Intent service = new Intent(context, AppWidgetService.class);
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, layout.getWidgetId());
        service.putExtra(EXTRA_WIDGET_TYPE, getType());
        // Intent equality ignores extras, so the intent's own URI is set as its data. This keeps a
        // separate adapter per widget id instead of one shared by all widgets.
        service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.rentero_widget_list, service);
        views.setEmptyView(R.id.rentero_widget_list, R.id.rentero_tv_empty);
        Intent click = new Intent(context, getClass()).setAction(ACTION_ITEM_CLICK);
        // The request code is the widget type, which keeps the tickets and products templates
        // apart. FLAG_MUTABLE lets the rows' fill-in intents add their extras.
        views.setPendingIntentTemplate(R.id.rentero_widget_list, PendingIntent.getBroadcast(context, getType(), click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        views.setOnClickPendingIntent(R.id.rentero_tv_empty, createReloadPendingIntent(context));
        return views;
    }

    /** Reloads the list of every widget of this provider class. */
    protected static void notifyListChanged(Context context, Class<? extends BaseAppWidgetProvider> provider) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Only widgets of the given provider class are notified, so their factories reload while
        // widgets of the other type are left alone.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
        manager.notifyAppWidgetViewDataChanged(ids, R.id.rentero_widget_list);
    }
}
