/*
 * Drives the products widget. List updates recompute the rows through the library facade. A
 * half-hourly inexact alarm and a click on the empty view both send ACTION_UPDATE back to this
 * class. A row click opens either a favourite or a product, chosen by the clicked row's extras.
 */
package de.rendavia.mticket.services.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.check.RenteroLibraryFacade;

/**
 * The products widget: favourites and top sellers with their prices (AppWidgetUpdateService
 * fills widgetitem). A row opens the product form (a favourite filled with its values).
 */
public class ProductsAppWidgetProvider extends BaseAppWidgetProvider {

    public static final String EXTRA_ITEM_TYPE = ProductsAppWidgetProvider.class.getName() + ".ITEM_TYPE";
    public static final String EXTRA_OBJECT_ID = ProductsAppWidgetProvider.class.getName() + ".OBJECT_ID";
    public static final String EXTRA_DATA = ProductsAppWidgetProvider.class.getName() + ".DATA";

    private static final long UPDATE_INTERVAL_MS = AlarmManager.INTERVAL_HALF_HOUR;

    @Override
    public int getType() {
        return 2;
    }

    @Override
    protected void onUpdateList(Context context) {
        updateProducts(context, false);
    }

    @Override
    protected void onItemClick(Context context, Intent intent) {
        RenteroIntentBuilder builder = new RenteroIntentBuilder();
        // Rows without these extras fall back to object id -1 and item type 1, which opens a
        // product.
        long objectId = intent.getLongExtra(EXTRA_OBJECT_ID, -1);
        if (intent.getIntExtra(EXTRA_ITEM_TYPE, 1) == 2) {
            builder.privShowWidgetFavorite(objectId, intent.getStringExtra(EXTRA_DATA));
        } else {
            builder.privShowProduct(objectId, null, "widget");
        }
        builder.startActivity(context);
    }

    @NonNull
    @Override
    protected PendingIntent createReloadPendingIntent(Context context) {
        // The empty view's click reuses the scheduled update's broadcast, so it ends in
        // onUpdateList just as the alarm does.
        return createUpdatePendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Recomputes the widget rows (prices); with force even while an update runs. */
    public static void updateProducts(Context context, boolean force) {
        if (force) {
            AppWidgetUpdateService.stop(context);
        }
        RenteroLibraryFacade.updateWidgets(context);
    }

    /** Redraws the widget lists from the stored rows. */
    public static void refreshProductsList(Context context) {
        notifyListChanged(context, ProductsAppWidgetProvider.class);
    }

    /**
     * ELAPSED_REALTIME does not wake the device. The first run comes half an hour from now, then
     * roughly every half hour after that.
     */
    public static void scheduleUpdate(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + UPDATE_INTERVAL_MS, UPDATE_INTERVAL_MS,
                createUpdatePendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void removeUpdates(Context context) {
        // FLAG_NO_CREATE returns the existing pending intent, or null if there is none. It matches
        // because the component, action and request code are the same as when scheduling.
        removeUpdates(context, createUpdatePendingIntent(context, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }

    private static PendingIntent createUpdatePendingIntent(Context context, int flags) {
        Intent intent = new Intent(context, ProductsAppWidgetProvider.class).setAction(ACTION_UPDATE);
        // Request code 2 and FLAG_IMMUTABLE are added on every call, so all callers describe the
        // same pending intent.
        return PendingIntent.getBroadcast(context, 2, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
