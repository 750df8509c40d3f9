/*
 * Shows the user's tickets followed by product widget rows in a ListView fed by TicketListAdapter,
 * and keeps that list current while the fragment is resumed. onResume registers a local broadcast
 * receiver and four library listeners, reloads the adapter, and schedules a widget update; onPause
 * undoes each of these. Two Runnables posted on the ListView drive timing: a widget update that
 * reposts itself every 15 minutes, and a one-minute reload that is armed only while tickets are
 * listed. onDestroyView clears the view references, and every path that touches them checks for
 * null first, so callbacks that arrive late do nothing.
 */
package de.rendavia.mticket.overview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.RenteroLibraryLoginEventListener;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.productcache.ProductMaintenance;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.ListItem;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.widget.AppWidgetUpdateService;
import de.rendavia.mticket.services.widget.ProductsAppWidgetProvider;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rentero.mobile.android.R;

import java.util.List;

/**
 * List fragment showing tickets and widget items.
 */
public class RenteRoOverviewListFragment extends Fragment implements AdapterView.OnItemClickListener, RenteroLibraryLoginEventListener, RenteroLibraryPurchaseEventListener, RenteroLibraryTicketDownloadEventListener, RenteroLibraryTicketSyncEventListener2 {

    private static final String TAG = RenteRoOverviewListFragment.class.getSimpleName();

    private ListView listView;
    private TicketListAdapter adapter;

    /**
     * Registered only between onResume and onPause. A state change reloads the list directly,
     * while a products change only asks ProductsAppWidgetProvider to update products and leaves
     * the list as it is.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AppWidgetUpdateService.ACTION_STATE_CHANGE.equals(action)) {
                refresh();
            } else if (ProductMaintenance.ACTION_PRODUCTS_CHANGED.equals(action)) {
                ProductsAppWidgetProvider.updateProducts(context, true);
            }
        }
    };

    /**
     * Removing itself before reposting keeps a single copy queued, even if it was also posted from
     * onResume. Once listView is null it neither updates nor reposts, so the loop ends with the
     * view.
     */
    private Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            if (listView != null) {
                updateList();
                listView.removeCallbacks(this);
                // 15 minutes
                listView.postDelayed(this, 15 * 60 * 1000L);
            }
        }
    };

    /**
     * Posted by refresh one minute ahead so that remaining-time texts and progress circles keep
     * moving while tickets are shown.
     */
    private Runnable delayedRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.rentero_fragment_overview_list, container, false);

        listView = (ListView) rootView.findViewById(R.id.listview);
        adapter = new TicketListAdapter(getContext());
        listView.setAdapter(adapter);
        // The same view is looked up as the progress view in refresh and updateList and is set to
        // GONE there.
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(AppWidgetUpdateService.ACTION_STATE_CHANGE);
        localIntentFilter.addAction(ProductMaintenance.ACTION_PRODUCTS_CHANGED);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // These are in-process broadcasts through LocalBroadcastManager; the receiver is
        // unregistered in onPause.
        localBroadcastManager.registerReceiver(stateReceiver, localIntentFilter);

        // The download, sync, purchase and login events below reload the list; each listener is
        // removed again in onPause.
        RenteroLibraryFacade.addTicketDownloadListener(this);
        RenteroLibraryFacade.addTicketSyncListener(this);
        RenteroLibraryFacade.addPurchaseListener(this);
        RenteroLibraryFacade.addLoginListener(this);

        refresh();

        // The stored value is SystemClock uptime in milliseconds; -1 stands for no stored update.
        final long lastUpdate = MobileShopPrefs.getLong(getContext(), MobileShopPrefKey.WIDGET_UPDATE_UPTIME, -1L);
        // This is the time left until 15 minutes after the last update. For example, a last update
        // at 1,000,000 and now at 1,600,000 gives 1,000,000 - 1,600,000 + 900,000 = 300,000 ms, a
        // five-minute wait; an overdue update gives a negative value.
        long updateTimeout = lastUpdate - SystemClock.uptimeMillis() + 15 * 60 * 1000L;

        // Update right away if never updated or the next update would be due within 45 seconds
        if (lastUpdate < 0 || updateTimeout < 45 * 1000L) {
            // With now at 1,870,000 in the example above the timeout is 30,000 ms, below 45,000,
            // so the update runs here and the next one waits a full 15 minutes.
            updateList();
            updateTimeout = 15 * 60 * 1000L;
        }

        listView.postDelayed(periodicRefresh, updateTimeout);
    }

    @Override
    public void onPause() {
        // Both Runnables are removed before the view references can go away, so no timed reload
        // runs while paused.
        listView.removeCallbacks(periodicRefresh);
        listView.removeCallbacks(delayedRefresh);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.unregisterReceiver(stateReceiver);

        RenteroLibraryFacade.removeTicketDownloadListener(this);
        RenteroLibraryFacade.removeTicketSyncListener(this);
        RenteroLibraryFacade.removePurchaseListener(this);
        RenteroLibraryFacade.removeLoginListener(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Nulling these makes periodicRefresh, refresh, updateList, scheduleRefresh and
        // onItemClick return early if they are called after the view is gone.
        listView = null;
        adapter = null;

        super.onDestroyView();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
        if (adapter == null) {
            return;
        }

        // Positions map to tickets first and products after them, as TicketListAdapter.getItem
        // lays them out.
        final Object rawObject = adapter.getItem(pos);
        if (rawObject instanceof BaseTicketMeta) {
            final BaseTicketMeta ticketMeta = (BaseTicketMeta) rawObject;
            // Tickets without a template are not opened; the purchase id is passed under the
            // "ticket" extra.
            if (ticketMeta.hasTemplate()) {
                final Intent showTicketIntent = new Intent(getContext(), RenteroTicketActivity.class);
                showTicketIntent.putExtra("ticket", ticketMeta.getPurchaseId());
                startActivity(showTicketIntent);
            }
        } else if (rawObject instanceof ListItem) {
            final ListItem listItem = (ListItem) rawObject;

            final RenteroIntentBuilder builder = new RenteroIntentBuilder();
            // Type 1 opens the product page tagged with "widget_timetable"; every other type opens
            // as a widget favorite together with the item's data.
            if (listItem.getType() == 1) {
                builder.privShowProduct(listItem.getObjectId(), null, "widget_timetable");
            } else {
                builder.privShowWidgetFavorite(listItem.getObjectId(), listItem.getData());
            }
            builder.startActivity(getContext());
        }
    }

    /**
     * Resets the Backend, hides the empty view, and asks the library to update the widgets; it
     * does not reload the adapter itself.
     */
    private void updateList() {
        if (getView() != null) {
            final View progress = getView().findViewById(R.id.empty);
            BackendManager.getInstance();
            Backend.reset();

            progress.setVisibility(View.GONE);
        }

        if (adapter == null) {
            return;
        }

        // getContext is null once the fragment is detached, and then the update is only logged.
        Context context = getContext();
        if (context != null) {
            RenteroLibraryFacade.updateWidgets(context);
        } else {
            LogCat.e(TAG, "updateList: skipping update in background");
        }
    }

    /**
     * Reloads the adapter data. Clearing delayedRefresh first keeps at most one pending.
     */
    private void refresh() {
        if (getView() != null) {
            final View progress = getView().findViewById(R.id.empty);
            BackendManager.getInstance();
            Backend.reset();

            progress.setVisibility(View.GONE);
        }

        if (adapter == null) {
            return;
        }

        // listView is non-null whenever adapter is, because both are set in onCreateView and
        // cleared together in onDestroyView.
        adapter.clearData();
        adapter.loadData();
        listView.removeCallbacks(delayedRefresh);
        // A list holding only products is not reloaded every minute.
        if (adapter.hasTickets()) {
            listView.postDelayed(delayedRefresh, 60 * 1000L);
        }
    }

    /**
     * The refresh is queued on the ListView's message queue instead of running at once, so it runs
     * later on the UI thread; if the view is destroyed by then, refresh's adapter check stops it.
     */
    private void scheduleRefresh() {
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    /**
     * Only the finished events for downloads, ticket metadata and purchases reload the list;
     * starts, failures, interruptions and stops leave it as it is.
     */
    @Override
    public void onTicketDownloadStarted(String ticketHash) {

    }

    @Override
    public void onTicketDownloadFinished(String ticketHash) {
        refresh();
    }

    @Override
    public void onTicketDownloadFailed(String ticketHash, int errorCode) {

    }

    @Override
    public void onAllTicketDownloadsFinished() {

    }

    @Override
    public void onTicketSyncFinished(boolean allLoadedSuccessful) {

    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus httpResponse) {

    }

    @Override
    public void onTicketMetaDownloadStarted(int amount) {

    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> ticketHashes) {
        refresh();
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus httpResponse, List<String> ticketHashes) {

    }

    @Override
    public void onTicketMetaDownloadStopped() {

    }

    @Override
    public void onPurchaseFinished() {
        refresh();
    }

    @Override
    public void onPurchaseInterrupted() {

    }

    @Override
    public void onUserLoggedIn() {
        // Login and logout go through scheduleRefresh rather than calling refresh directly.
        scheduleRefresh();
    }

    @Override
    public void onUserLoggedOut() {
        scheduleRefresh();
    }
}
