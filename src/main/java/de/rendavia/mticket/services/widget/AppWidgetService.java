/*
 * Picks the row factory for a widget. It reads the stored layout by the intent's widget id and
 * chooses product or ticket rows by the layout's type.
 */
package de.rendavia.mticket.services.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import de.rendavia.mticket.model.widget.WidgetLayout;

/**
 * Makes the rows of a widget's list: tickets (type 1) or products (type 2), by the widget's
 * stored layout.
 */
public class AppWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetPeer peer = new AppWidgetPeer(this);
        WidgetLayout layout = peer.find(widgetId);
        if (layout == null) {
            // With no stored row, the size is zero and the type comes from the extra that
            // onCreateViews puts on the service intent, defaulting to 1. Any type other than 2
            // gets ticket rows.
            layout = new WidgetLayout(widgetId, 0, 0, intent.getIntExtra(BaseAppWidgetProvider.EXTRA_WIDGET_TYPE, 1));
        }
        return layout.getType() == 2 ? new ProductsRemoteViewsFactory(this, peer, layout)
                : new TicketsRemoteViewsFactory(this, peer, layout);
    }
}
