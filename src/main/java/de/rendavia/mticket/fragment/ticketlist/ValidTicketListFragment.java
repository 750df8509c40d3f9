/*
 * Shows the valid and expired ticket tabs from the local ticket metadata store, filtered so NONE
 * and ANONYMOUS sessions see only anonymous tickets. The list is loaded in onCreate, on
 * reloadTickets and on logout, each time refilling the one list instance shared with
 * TicketMetaAdapter. Download events update the loading, template and error flags of the matching
 * entry in place. A runnable posted on the root view re-renders the list after the delay reported
 * by TicketListHelper and reschedules itself. Taps open a downloaded ticket or a failure dialog;
 * long taps offer a show-ticket action.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.OnSessionChangedListener;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.ActionDialogBuilder;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ValidTicketListFragment extends TicketListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        OnSessionChangedListener, RenteroLibraryTicketDownloadEventListener, RenteroLibraryTicketSyncEventListener2 {

    public static final String TAG3 = ValidTicketListFragment.class.getSimpleName();
    private TicketMetaDao ticketStore;
    /**
     * Final and shared with the adapter, so loading clears and refills it rather than reassigning
     * it.
     */
    private final List<BaseTicketMeta> ticketMetas = new ArrayList<>();

    private View rootView;
    private TicketMetaAdapter ticketAdapter;
    /**
     * Re-renders the rows and reposts itself; it stops once onDestroyView has nulled the adapter.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (ticketAdapter != null) {
                ticketAdapter.notifyDataSetChanged();
                scheduleRefresh();
            }
        }
    };
    private boolean rootVisible = true;

    public ValidTicketListFragment() {
        super();
    }

    public ValidTicketListFragment(TicketListTabId tabId) {
        super(tabId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The store must exist before loadTicketList below, which reads from it.
        this.ticketStore = new TicketMetaDao(getActivity(), DatabaseProvider.getInstance(getActivity()));
        RenteroLibraryFacade.addTicketDownloadListener(this);
        RenteroLibraryFacade.addTicketSyncListener(this);
        getActivity();
        LoginHelper.addSessionListener(this);

        // Loads before any view exists; onCreateView later wraps the already filled list in the
        // adapter, so no notify is needed here.
        loadTicketList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        ticketAdapter = new TicketMetaAdapter(
                (TicketListFragment2) getParentFragment(),
                R.layout.fragment_ticketlist_row,
                ticketMetas
        );

        getListView().setAdapter(ticketAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        // Removing the divider and its height leaves no separator lines between rows.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        if (rootVisible) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Schedules a refresh on each resume; scheduleRefresh removes any pending post first, so
        // repeated resumes never stack callbacks.
        scheduleRefresh();
    }

    @Override
    public void onDestroyView() {
        // Pending refresh posts live on this view, so they are removed before it goes away.
        if (getView() != null) {
            getView().removeCallbacks(refreshRunnable);
        }

        ticketAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        getActivity();
        LoginHelper.removeSessionListener(this);
        RenteroLibraryFacade.removeTicketDownloadListener(this);
        RenteroLibraryFacade.removeTicketSyncListener(this);
        super.onDestroy();
    }

    private void openTicket(BaseTicketMeta ticketMeta) {
        // A ticket with a template opens in the ticket activity, and a ticket not found there is
        // silently skipped. Without a template, only a download error shows a dialog, and a ticket
        // still loading does nothing.
        if (ticketMeta.hasTemplate()) {
            try {
                RenteroTicketActivity.showTicket(getActivity(), ticketMeta.getPurchaseId());
            } catch (RenteroTicketActivity.TicketNotFoundException e) {
                // ignored
            }
        } else if (ticketMeta.hasDownloadError()) {
            RenteroLibrary.buildDownloadFailedTicketDialog(getActivity(), ticketMeta).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        // The item comes from the parent's adapter, so the position refers to the adapter's
        // current data.
        BaseTicketMeta ticketMeta = (BaseTicketMeta) adapter.getItem(position);

        TrackerRegistry.getInstance().trackListItemEvent("purchaseList.purchase", null);

        openTicket(ticketMeta);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        final BaseTicketMeta ticket = (BaseTicketMeta) adapter.getItem(position);
        boolean result = false;

        ArrayList<ActionDialogBuilder.ActionItem> actionItems = new ArrayList<>();

        // The show-ticket action is the only possible entry. Without a template the list stays
        // empty, no dialog appears and false reports the long click as not consumed.
        if (ticket.hasTemplate()) {
            actionItems.add(new ActionDialogBuilder.ActionItem(getContext().getText(R.string.rentero_btn_show_ticket)) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TrackerRegistry.getInstance().trackListItemEvent("purchaseList.purchase.dialog", null);
                    openTicket(ticket);
                }
            });
        }

        // These backend calls run on every long click, whether or not a dialog is shown.
        BackendManager.getInstance().notifyChanged();
        BackendManager.getInstance().checkSessionState();
        BackendManager.getInstance().checkTicketState();

        if (actionItems.size() > 0) {
            ActionDialogBuilder.create(getActivity(), actionItems)
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setTitle(ticket.getTitle())
                    .show();
            result = true;
        }

        return result;
    }

    @Override
    public void onTicketDownloadStarted(String purchaseId) {
        // Only the first entry with a matching purchase id is updated before the break. It is
        // marked loading, without a template and without an error.
        for (BaseTicketMeta ticketMeta : ticketMetas) {
            if (ticketMeta.getPurchaseId().equals(purchaseId)) {
                ticketMeta.setTemplate(false);
                ticketMeta.setLoading(true);
                ticketMeta.setDownloadError(false);
                if (ticketAdapter != null) {
                    ticketAdapter.notifyDataSetChanged();
                    scheduleRefresh();
                }
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFinished(String purchaseId) {
        for (BaseTicketMeta ticketMeta : ticketMetas) {
            if (ticketMeta.getPurchaseId().equals(purchaseId)) {
                // Reads the freshly stored record to copy its parameters into the in-memory entry;
                // the entry keeps its old parameters when the stored record has none.
                BaseTicketMeta ticketMetaBeingDownloaded = new TicketMetaDao(getActivity(), DatabaseProvider.getInstance(getActivity())).findByPurchaseId(purchaseId);
                if (ticketMetaBeingDownloaded.getParameters() != null) {
                    ticketMeta.setParameters(ticketMetaBeingDownloaded.getParameters());
                }
                // The entry is now marked downloaded: template present, not loading, no error.
                ticketMeta.setTemplate(true);
                ticketMeta.setLoading(false);
                ticketMeta.setDownloadError(false);
                if (ticketAdapter != null) {
                    ticketAdapter.notifyDataSetChanged();
                    scheduleRefresh();
                }
                // Backend listeners are notified only when a matching entry was found.
                BackendManager.getInstance().notifyChanged();
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFailed(String purchaseId, int downloadStatus) {
        for (BaseTicketMeta ticketMeta : ticketMetas) {
            if (ticketMeta.getPurchaseId().equals(purchaseId)) {
                ticketMeta.setTemplate(false);
                ticketMeta.setLoading(false);
                // Marks the entry as failed, so a tap on it opens the download-failed dialog.
                ticketMeta.setDownloadError(true);
                if (ticketAdapter != null) {
                    ticketAdapter.notifyDataSetChanged();
                    scheduleRefresh();
                }
                break;
            }
        }
    }

    @Override
    public void onAllTicketDownloadsFinished() {
    }

    @Override
    public final long getNextRefreshTime() {
        // One day from now is the upper bound, which an empty list returns unchanged.
        Calendar defaultRefreshTime = Calendar.getInstance(Locale.getDefault());
        // one day from now
        defaultRefreshTime.add(Calendar.DAY_OF_MONTH, 1);
        long nextRefreshTime = defaultRefreshTime.getTimeInMillis();

        // Keeps the earliest next period begin over all tickets; tickets whose periods begin in 2
        // and 5 hours give a time 2 hours from now.
        for (BaseTicketMeta ticketMeta : ticketMetas) {
            long refreshTime = ticketMeta.getNextPeriodBegin(getActivity(), 0, true);
            nextRefreshTime = (refreshTime < nextRefreshTime) ? refreshTime : nextRefreshTime;
        }

        return nextRefreshTime;
    }

    @Override
    public final void reloadTickets() {
        loadTicketList();
    }

    @Override
    public void onTicketSyncFinished(boolean successful) {
        updateFooter();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        updateFooter();
    }

    @Override
    public void onTicketMetaDownloadStarted(int count) {
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> refreshedClasses) {
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> refreshedClasses) {
    }

    @Override
    public void onTicketMetaDownloadStopped() {
    }

    @Override
    public void onUserLoggedIn() {

    }

    @Override
    public void onUserLoggedOut() {
        // reload the list on the UI thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loadTicketList notifies the adapter, which must happen on the UI thread.
                loadTicketList();
            }
        });
    }

    @Override
    protected final CharSequence getEmptyMessage() {
        CharSequence tabTypeName;

        TicketListTabId tabId = getTab();

        // Only VALID and EXPIRED are handled here; any other tab, such as CREDIT, throws.
        switch (tabId) {
            case VALID:
                tabTypeName = getText(R.string.tab_name_current_plural);
                break;
            case EXPIRED:
                tabTypeName = getText(R.string.tab_name_expired_plural);
                break;
            default:
                throw new IllegalStateException("tabId == " + tabId);
        }

        BackendManager.getInstance().ensureLoaded();

        // The message is built in a SpannableStringBuilder so any styling in the string resource
        // survives the replacement.
        int emptyResId = R.string.ticketlist_empty;
        CharSequence emptyMessage = getText(emptyResId);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(emptyMessage);

        // The "%type" marker is replaced with the plural tab name; when the marker is absent,
        // indexOf gives -1 and the message is used unchanged.
        String emptyMarker = "%type";
        int startIndex = spannableStringBuilder.toString().indexOf(emptyMarker);
        int endIndex = startIndex + emptyMarker.length();

        if (startIndex >= 0) {
            spannableStringBuilder.replace(startIndex, endIndex, tabTypeName);
        }

        emptyMessage = spannableStringBuilder;
        return emptyMessage;
    }

    private void loadTicketList() {
        // Clears the shared field; the local list declared below has the same name, so later code
        // uses this.ticketMetas to reach the field.
        ticketMetas.clear();
        TicketListTabId tabId = getTab();

        List<BaseTicketMeta> ticketMetas;
        switch (tabId) {
            case VALID:
                ticketMetas = ticketStore.getAll();
                break;

            case EXPIRED:
                ticketMetas = ticketStore.getExpiredTickets();
                break;

            default:
                throw new IllegalStateException("tabId == " + tabId);
        }

        // Applies the auth-type filter before the list is copied into the shared field.
        ticketMetas = filterVisibleTickets(ticketMetas);

        this.ticketMetas.addAll(ticketMetas);

        // The adapter is null when called from onCreate, before the view exists.
        if (ticketAdapter != null) {
            ticketAdapter.notifyDataSetChanged();
            scheduleRefresh();
            updateFooter();
        }
    }

    private void scheduleRefresh() {
        // Without a view there is nothing to post on; onResume schedules again once the view
        // exists.
        if (getView() != null) {
            getView().removeCallbacks(refreshRunnable);
            // A delay of -1 means no row needs a timed refresh, so nothing is posted.
            long delay = TicketListHelper.getNextRefreshDelay(getContext(), ticketMetas);
            if (delay != -1) {
                getView().postDelayed(refreshRunnable, delay);
            }
        }
    }

    private List<BaseTicketMeta> filterVisibleTickets(List<BaseTicketMeta> ticketMetas) {

        // anonymous user sees only anonymous tickets
        if (LoginHelper.getAuthType(getActivity()) == MobileShopAuthType.NONE || LoginHelper.getAuthType(getActivity()) == MobileShopAuthType.ANONYMOUS) {
            // NONE and ANONYMOUS sessions keep only tickets flagged anonymous, in their original
            // order.
            List<BaseTicketMeta> filteredTickets = new ArrayList<>();
            for (BaseTicketMeta ticketMeta : ticketMetas) {
                if (ticketMeta.isAnonymous()) {
                    filteredTickets.add(ticketMeta);
                }
            }
            return filteredTickets;
        }
        // everyone else sees all tickets
        else {
            // Other auth types get the store's list unchanged.
            return ticketMetas;
        }
    }
}
