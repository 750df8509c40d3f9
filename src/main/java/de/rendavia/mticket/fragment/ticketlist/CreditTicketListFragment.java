/*
 * Shows the credit tab by loading credit tickets from the local ticket store and looking up each
 * ticket's product, filling two parallel lists that CreditTicketAdapter reads by position. Loading
 * runs on resume when a reload is pending. A login, logout or explicit reload request loads at
 * once while the fragment is resumed, and otherwise sets a flag that defers the load to the next
 * resume. Ticket-sync callbacks only refresh the footer. Clicking a row opens the product screen
 * in the parent container, or shows an explanatory dialog when the product cannot be bought from
 * the list.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopSession;
import de.rendavia.mticket.RenteroLibraryLoginEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.credit.Ticket2;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.storage.ticketlist.TicketListStore;
import de.rendavia.mticket.productcache.ProductDao;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class CreditTicketListFragment extends TicketListFragment implements AdapterView.OnItemClickListener,
        RenteroLibraryLoginEventListener, RenteroLibraryTicketSyncEventListener2 {

    private static final String TAG2 = CreditTicketListFragment.class.getSimpleName();

    private CreditTicketAdapter creditAdapter;
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<Ticket2> tickets = new ArrayList<>();
    /**
     * Products matched to tickets by index; holds null entries for tickets whose product id is not
     * found in the product cache.
     */
    private ArrayList<Product> ticketMetas = new ArrayList<>();

    /**
     * Starts true so the first onResume loads; cleared by loadTickets and set again by
     * requestReload.
     */
    private boolean reloadNeeded = true;

    public CreditTicketListFragment() {
        super();
    }

    public CreditTicketListFragment(TicketListTabId tabId) {
        super(tabId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so login and sync events still arrive while
        // the view is destroyed.
        RenteroLibraryFacade.addLoginListener(this);
        RenteroLibraryFacade.addTicketSyncListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        ListView listView = (ListView) root.findViewById(R.id.rentero_ticketlist_listview);
        // The adapter wraps the same list instances, so later refills in loadTickets only need
        // notifyDataSetChanged.
        creditAdapter = new CreditTicketAdapter(getActivity(), R.layout.rentero_row_credit, tickets, ticketMetas);
        listView.setAdapter(creditAdapter);
        listView.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (reloadNeeded) {
            loadTickets();
        }
    }

    @Override
    public void onDestroyView() {
        // With the adapter null, loadTickets skips the notify and footer update while no view
        // exists.
        creditAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        RenteroLibraryFacade.removeLoginListener(this);
        RenteroLibraryFacade.removeTicketSyncListener(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Ticket2 ticket = creditAdapter.getItem(position);
        // The product sits at the same index as the ticket because loadTickets fills both lists
        // together.
        Product product = ticketMetas.get(position);

        // Same rule as the adapter's hint: a missing or hidden product blocks the product screen,
        // and the message changes only when the product can be bought via the timetable.
        if (product == null || !product.isVisibleInProductlist()) {

            int messageResId = R.string.rentero_credit_notpurchasable_msg;
            if (product != null && product.isPurchasableViaTimetable()) {
                messageResId = R.string.rentero_credit_notpurchasable_timetable_msg;
            }

            new AlertDialog.Builder(getContext())
                    .setMessage(messageResId)
                    .setNeutralButton(R.string.dialog_set, null)
                    .show();

            return;
        }

        // The parent, cast to TicketListFragment2, supplies the context fragment; the ticket's
        // product id selects the product to show.
        ProductFragment productFragment = new ProductFragment(((TicketListFragment2) getParentFragment()).getContextFragment(),
                ticket.getProductId(), null);

        // The "origin" argument tells the product screen that it was opened from the credit list.
        Bundle args = productFragment.initArguments();
        args.putString("origin", "credit");

        ((TicketListFragment2) this.getParentFragment()).startFragment(productFragment, null);
    }

    @Override
    public final long getNextRefreshTime() {
        // no timed refresh
        return -1;
    }

    @Override
    protected final CharSequence getEmptyMessage() {
        return getText(R.string.ticketlist_empty_credit);
    }

    @Override
    public final void reloadTickets() {
        // Loads now or on the next resume, depending on whether the fragment is resumed.
        requestReload();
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
        requestReload();
    }

    @Override
    public void onUserLoggedOut() {
        requestReload();
    }

    /**
     * Always marks the data stale; it loads immediately only while resumed, and otherwise onResume
     * picks the load up.
     */
    private void requestReload() {
        this.reloadNeeded = true;

        if (this.isResumed()) {
            loadTickets();
        }
    }

    private void loadTickets() {
        // Both lists are cleared first, so an account type that may not see credits ends up with
        // empty lists and the empty message.
        this.tickets.clear();
        this.ticketMetas.clear();
        // not all accounts can show the credit tab
        if (MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.USER_PASSWORD
                || MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.TCONNECT) {
            // Reached only for USER_PASSWORD and TCONNECT sessions; tickets are read for the
            // current backend key.
            TicketListStore ticketStore = new TicketListStore(getActivity(), DatabaseProvider.getInstance(getActivity()), BackendManager.getInstance().getBackendKey());
            this.tickets.addAll(ticketStore.queryAll(null, true, null));

            // enrich credit infos with corresponding product meta info
            ProductDao productDao = new ProductDao(getContext(), DatabaseProvider.getInstance(getContext()));
            for (Ticket2 ticket : this.tickets) {
                // The product id is widened to long for the lookup. A missing product is still
                // added as null, which keeps indexes aligned with tickets.
                Product product = productDao.getByProductId((long) ticket.getProductId());
                this.ticketMetas.add(product);
            }
        }

        // Cleared even when the account type skipped loading, so nothing reloads until the next
        // request.
        reloadNeeded = false;

        // A null adapter means no view exists yet; onCreateView later binds the already filled
        // lists.
        if (creditAdapter != null) {
            creditAdapter.notifyDataSetChanged();
            updateFooter();
        }

    }
}
