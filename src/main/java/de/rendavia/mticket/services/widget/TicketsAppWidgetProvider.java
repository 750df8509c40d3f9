/*
 * Drives the ticket widget: onReceive initialises RenteroLibraryFacade on every broadcast, handles
 * its own reload action by refreshing the list and starting a ticket sync, then passes each intent
 * on to the base provider. Row clicks reach onItemClick, which reads the type and ticket id that
 * TicketsRemoteViewsFactory put into each row's fill-in intent and opens either a ticket screen or
 * the login screen. List refreshes go through updateTickets, which does nothing below Ice Cream
 * Sandwich. Reload and update pending intents are broadcasts back to this class with fixed request
 * codes, so the same intent can be found again, for example with FLAG_NO_CREATE when updates are
 * removed.
 */
package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.model.widget.WidgetLayout;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rentero.mobile.android.R;

public class TicketsAppWidgetProvider extends BaseAppWidgetProvider {
    /**
     * Prefixed with the class name so the action cannot clash with actions from other senders.
     */
    private static final String ACTION_RELOAD_TICKETS = TicketsAppWidgetProvider.class.getName() + ".ACTION_RELOAD_TICKETS";

    /**
     * Row types that TicketsRemoteViewsFactory writes into EXTRA_TYPE.
     */
    public static final int ITEMTYPE_LOGIN = 1;
    public static final int ITEMTYPE_TICKET = 2;

    public static final String EXTRA_TYPE = TicketsAppWidgetProvider.class.getName() + ".TYPE";
    public static final String EXTRA_TICKET_ID = TicketsAppWidgetProvider.class.getName() + ".TICKET_ID";

    private static final String TAG = TicketsAppWidgetProvider.class.getSimpleName();
    /**
     * 1 * 60 * 1000 = 60,000 ms, one minute.
     */
    private static final long UPDATE_INTERVAL_MS = 1 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before both the reload handling and the base handling, so both can use the library.
        RenteroLibraryFacade.initialize(context);

        if (ACTION_RELOAD_TICKETS.equals(intent.getAction())) {
            TicketsAppWidgetProvider.updateTickets(context);
            // The widget is first redrawn from local data, then a sync is started that can bring
            // newer tickets.
            RenteroLibraryFacade.startTicketSyncDefault(context, true, true);
        }

        // The reload action is also passed on to the base provider, as is every other action.
        super.onReceive(context, intent);
    }

    @Override
    protected void onUpdateList(Context context) {
        updateTickets(context);
    }

    @Override
    protected void onItemClick(Context context, Intent intent) {
        Intent launch = null;
        // A missing type reads as -1 and falls through to default, so nothing is launched.
        int type = intent.getIntExtra(EXTRA_TYPE, -1);

        switch (type) {
            case ITEMTYPE_TICKET:
                String ticketId = intent.getStringExtra(EXTRA_TICKET_ID);
                if (ticketId == null) {
                    // cannot start ticket activity without id
                    return;
                }

                launch = new Intent(context, RenteroTicketActivity.class);
                // The value is the purchase id that TicketsRemoteViewsFactory stored as
                // EXTRA_TICKET_ID.
                launch.putExtra("ticket", ticketId);
                break;

            case ITEMTYPE_LOGIN:
                launch = new RenteroIntentBuilder().showLogin().create(context);
                break;

            default:
                return;
        }

        // NEW_TASK is needed because the activity is started from a broadcast context rather than
        // from an activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // onEnabled fires when the first instance of this widget is placed, so the list is filled
        // right away.
        updateTickets(context);
    }

    @Override
    public void onDisabled(Context context) {
        // stop automatic widget updates
        removeUpdates(context);

        // Updates are removed before the base provider handles the disable.
        super.onDisabled(context);
    }

    @Override
    protected RemoteViews onCreateViews(Context context, WidgetLayout layout) {
        RemoteViews view = super.onCreateViews(context, layout);

        // Below Ice Cream Sandwich the empty text is left as the base layout set it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            view.setTextViewText(R.id.rentero_tv_empty, context.getText(R.string.rentero_widget_empty_tickets));
        }

        return view;
    }

    @Override
    public int getType() {
        return 1;
    }

    @NonNull
    @Override
    protected PendingIntent createReloadPendingIntent(Context context) {
        // FLAG_UPDATE_CURRENT lets an existing reload intent be reused with its extras replaced.
        return createReloadPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void updateTickets(Context context) {
        // Below Ice Cream Sandwich no list notification is sent at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        BackendManager.getInstance();
        Backend.getCurrent();
        notifyListChanged(context, TicketsAppWidgetProvider.class);
    }

    private static void removeUpdates(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        // FLAG_NO_CREATE only looks up an update intent that already exists and yields null when
        // there is none.
        removeUpdates(context, createUpdatePendingIntent(context, PendingIntent.FLAG_NO_CREATE));
    }

    public static PendingIntent createReloadPendingIntent(Context context, int flags) {
        Intent intent = new Intent(context, TicketsAppWidgetProvider.class);
        intent.setAction(ACTION_RELOAD_TICKETS);
        // The reload and update intents use different actions and different request codes.
        return PendingIntent.getBroadcast(context, -531496959, intent, flags);
    }

    public static PendingIntent createUpdatePendingIntent(Context context, int flags) {
        Intent intent = new Intent(context, TicketsAppWidgetProvider.class);
        intent.setAction(ACTION_UPDATE);
        return PendingIntent.getBroadcast(context, -531562495, intent, flags);
    }
}
