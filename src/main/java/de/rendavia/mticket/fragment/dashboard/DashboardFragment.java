/*
 * Shows a home screen with the user's current tickets, links to the full and expired ticket lists,
 * top-selling products and product categories, all read from the local database. The ticket
 * section is drawn from the in-memory ticketMetas list, which loadTicketMetas fills from the
 * database and the download callbacks change in place; the product sections query the database on
 * every render. onStart chooses between a full ticket sync and a plain ticket download, and a
 * Timer redraws the tickets at the next ticket period start or after one day. Sync, download,
 * purchase and product-sync callbacks from RenteroLibraryFacade set two flags that drive the
 * navigation loading indicator, and they trigger redraws.
 */
package de.rendavia.mticket.fragment.dashboard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.BuyFlowFragment;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.fragment.context.CartContextFragment;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.ticketlist.TicketListHelper;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.productcache.CategoryRepository;
import de.rendavia.mticket.productcache.ProductDao;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.ui.util.ResourceUtils;
import de.rendavia.mticket.view.ThemeButton;
import de.rentero.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with RenteroLibraryFacade as a listener for four event streams: purchases from
 * onCreate to onDestroy, the others from onStart to onStop.
 */
public class DashboardFragment extends BuyFlowFragment implements
        RenteroLibraryProductSyncEventListener,
        RenteroLibraryPurchaseEventListener,
        RenteroLibraryTicketDownloadEventListener,
        RenteroLibraryTicketSyncEventListener2 {

    public static final String TAG = DashboardFragment.class.getSimpleName();
    /**
     * Boolean argument key; onCreateView copies it into purchaseInterrupted, so passing true makes
     * onStart run a full sync with the sync service and makes a failed sync show the error dialog.
     */
    public static final String KEY_PURCHASE_INTERRUPTED = DashboardFragment.class.getName() + "key_purchase_interrupted";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);

    private TicketMetaDao ticketDataProvider;
    /**
     * Tickets shown in the ticket section: either every current ticket or at most one upcoming
     * one. The download callbacks change its entries' flags without touching the database, and
     * computeNextRefreshTime reads it.
     */
    private List<BaseTicketMeta> ticketMetas = new ArrayList<>();

    /**
     * Kept across onCreateView calls so the retained instance reuses one view tree and the panel
     * fields below stay bound to the shown layout.
     */
    private View rootView;
    /**
     * Non-null from scheduleNextRefresh until onStop; each reschedule cancels the previous timer
     * first.
     */
    private Timer refreshTimer;
    /**
     * With productSyncRunning, decides whether updateNavigationState shows the loading indicator;
     * cleared when a ticket sync finishes or fails and when the meta download stops.
     */
    private boolean ticketSyncStarted = false;
    /**
     * Set by onPurchaseInterrupted or the argument; cleared when a ticket sync finishes or the
     * failure dialog's button is pressed.
     */
    private boolean purchaseInterrupted;
    /**
     * Kept so onAllTicketDownloadsFinished can dismiss the purchase confirmation dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Result of startManifestSync from the refresh action; cleared by both product sync callbacks.
     */
    private boolean productSyncRunning = false;

    private FrameLayout ticketListPanel;
    private ThemeButton showTicketListButton;
    private FrameLayout topSellerPanel;
    private FrameLayout allProductsPanel;
    private View emptyView;
    private View emptyTextView;
    private FrameLayout oldProductsPanel;

    public DashboardFragment() {
    }

    /**
     * Makes sure an arguments bundle exists, so KEY_PURCHASE_INTERRUPTED can be put into
     * getArguments() after construction.
     */
    public DashboardFragment(CartContextProvider fragment) {
        super(fragment);
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.ticketDataProvider = new TicketMetaDao(getActivity(), DatabaseProvider.getInstance(getActivity()));
        // Retaining the instance keeps rootView, ticketMetas and the flags across configuration
        // changes.
        this.setRetainInstance(true);
        // This listener lives longer than those added in onStart, so purchase events can arrive
        // while the fragment is stopped or has no context.
        RenteroLibraryFacade.addPurchaseListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflates only once; later calls return the same tree, which is why the panel fields are
        // assigned only here.
        if (rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
            ticketListPanel = (FrameLayout) rootView.findViewById(R.id.ticket_list_panel);
            showTicketListButton = (ThemeButton) rootView.findViewById(R.id.rentero_show_ticketlist);
            topSellerPanel = (FrameLayout) rootView.findViewById(R.id.top_seller_panel);
            allProductsPanel = (FrameLayout) rootView.findViewById(R.id.all_products_panel);
            emptyView = rootView.findViewById(R.id.empty);
            emptyTextView = rootView.findViewById(R.id.empty_text);
            oldProductsPanel = (FrameLayout) rootView.findViewById(R.id.old_products_panel);
        }

        // Read on every view creation, so the argument value overwrites whatever the flag held,
        // with false when the key is absent.
        if (getArguments() != null) {
            purchaseInterrupted = getArguments().getBoolean(KEY_PURCHASE_INTERRUPTED, false);
        }

        return rootView;
    }

    /**
     * Refills ticketMetas: all current tickets if any exist, otherwise only the first upcoming
     * one. For example 0 current and 3 upcoming leave one entry; 0 and 0 leave the list empty,
     * which hides the ticket panel.
     */
    private void loadTicketMetas() {
        ticketMetas.clear(); // clear entries to be in sync with database

        List<BaseTicketMeta> metas = ticketDataProvider.getCurrentTickets();
        if (metas.size() > 0) {
            ticketMetas.addAll(metas);
        } else {
            List<BaseTicketMeta> upcoming = ticketDataProvider.getUpcomingTickets();
            if (upcoming.size() > 1) {
                upcoming = upcoming.subList(0, 1); // keep only the first upcoming ticket
            }
            ticketMetas.addAll(upcoming);
        }

    }

    /**
     * Rebuilds the ticket panel from ticketMetas without reading them from the database, then sets
     * up the ticket list button from the total ticket count and rebuilds the expired-tickets link.
     */
    private void renderTicketSection() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (ticketMetas.size() == 0) {
            ticketListPanel.setVisibility(View.GONE);
        } else {
            ticketListPanel.setVisibility(View.VISIBLE);
            // Clearing first makes createSectionContainer inflate a fresh block, so repeated
            // renders do not stack rows.
            ticketListPanel.removeAllViews();
            ViewGroup transitContainer = createSectionContainer(ticketListPanel, getString(R.string.rentero_dashboard_headline_valid_tickets), false);
            for (final BaseTicketMeta ticketMeta : ticketMetas) {
                LogCat.v(TAG, "updateTicketViews ticketMeta=" + ticketMeta);
                View child = inflater.inflate(R.layout.fragment_ticketlist_row, transitContainer, false);
                // Each row captures its own ticketMeta; a ticket that cannot be found is only
                // logged.
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            TrackerRegistry.getInstance().trackListItemEvent("dashboard.ticket", null);
                            RenteroLibrary.showTicket(getContext(), ticketMeta.getPurchaseId());
                        } catch (TicketNotFoundException e) {
                            LogCat.e(TAG, e.getMessage());
                        }
                    }
                });
                transitContainer.addView(child);
                TicketListHelper.bindTicket(this, TicketListHelper.createRowHolder(child), ticketMeta);
            }
        }

        // Counts every ticket in the database, not just those in ticketMetas; the button appears
        // only when that count is at least two.
        if (ticketDataProvider.getAll().size() <= 1) {
            showTicketListButton.setVisibility(View.GONE);
        } else {
            showTicketListButton.setVisibility(View.VISIBLE);
            showTicketListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerRegistry.getInstance().trackButtonEvent("dashboard.valid");
                    RenteroLibrary.showTicketListScreen(getActivity(), TicketListTabId.VALID);
                }
            });
        }

        // The expired-tickets link is rebuilt on every render as a single product-style block with
        // no headline and no divider.
        oldProductsPanel.removeAllViews();

        ViewGroup transitContainer = createSectionContainer(oldProductsPanel, null, true);

        LinearLayout child =
                (LinearLayout) inflater.inflate(R.layout.fragment_productlist_category_row_button,
                        transitContainer, false);
        transitContainer.addView(child);

        ((TextView) child.findViewById(R.id.rentero_product_list_entry_name)).setText(
                getString(R.string.tickoes_dashboard_show_expired_tickets));

        child.findViewById(R.id.rentero_divider).setVisibility(View.GONE);

        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerRegistry.getInstance().trackButtonEvent("dashboard.history");
                RenteroLibrary.showTicketListScreen(getActivity(), TicketListTabId.EXPIRED);
            }
        });  }

    /**
     * Rebuilds the top seller block and the all-products block straight from the database on each
     * call; both queries get the same first argument.
     */
    private void renderProductSections() {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        ProductDao stockProvider = new ProductDao(getContext(), DatabaseProvider.getInstance(getContext()));
        List<Product> topSellers = stockProvider.getTopSellers(-98);
        if (topSellers.size() == 0) {
            topSellerPanel.setVisibility(View.GONE);
        } else {
            // top sellers exist so show panel
            topSellerPanel.setVisibility(View.VISIBLE);
            topSellerPanel.removeAllViews();
            ViewGroup transitContainer = createSectionContainer(topSellerPanel, getString(R.string.rentero_dashboard_headline_topseller), true);

            // i is incremented before the check, so with three products it equals 3 on the third
            // row and only that row's divider is hidden.
            int i = 0;
            for (final Product product : topSellers) {

                i++;
                LinearLayout child = (LinearLayout) inflater.inflate(R.layout.fragment_topseller_row, transitContainer, false);
                transitContainer.addView(child);

                TextView name = child.findViewById(R.id.rentero_product_list_entry_name);
                TextView description = child.findViewById(R.id.rentero_product_list_entry_description);
                TextView price = child.findViewById(R.id.rentero_product_list_entry_price);

                name.setText(product.getTicketName());
                description.setText(product.getTicketDescription());

                BackendManager.getInstance();
                Backend.getCurrent();

                // Top seller rows show no price: the view is emptied and collapsed.
                price.setText("");
                price.setVisibility(View.GONE);

                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int productId = product.getProductId();
                        TrackerRegistry.getInstance().trackListItemEvent("dashboard.topseller", null);
                        // Opens the product screen through the activity's fragment manager and
                        // marks its origin as direct in the fragment's arguments.
                        ProductFragment fragment = new ProductFragment(getActivityContextFragment(), productId, null);
                        Bundle args = fragment.initArguments();
                        args.putString("origin", "direct");
                        mActivity.getEosFragmentManager().addFragment(fragment, ProductFragment.TAG);
                    }
                });

                if (i == topSellers.size()) {
                    child.findViewById(R.id.rentero_divider).setVisibility(View.GONE);
                }
            }
        }

        // This block and its headline are rebuilt even when no categories exist.
        allProductsPanel.removeAllViews();

        ViewGroup transitContainer = createSectionContainer(allProductsPanel, getString(R.string.rentero_dashboard_headline_all_products), true);

        List<ProductCategory> productCategories =
                new CategoryRepository(getContext(), DatabaseProvider.getInstance(getContext()))
                        .getCategories(-98, false);

        // With no categories the empty views keep their current visibility; the product sync
        // callbacks make the empty text visible just before rendering, and this branch hides it
        // again when categories exist.
        if (productCategories.size() > 0) {
            emptyView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.GONE);

            int i = 0;
            for (final ProductCategory productCategory : productCategories) {

                View row = inflater.inflate(R.layout.fragment_productlist_category_row_button,
                                transitContainer, false);
                transitContainer.addView(row);

                TextView view = row.findViewById(R.id.rentero_product_list_entry_name);

                view.setText(productCategory.getName());

                // Opens the product list preset to this category, with the category name as its
                // headline.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackerRegistry.getInstance().trackListItemEvent("dashboard.category", null);

                        ProductListFragment fragment = new ProductListFragment(
                                getActivityContextFragment());
                        fragment.setPresetCategoryId(productCategory.getId());
                        fragment.setHeadline(productCategory.getName());
                        startFragment(fragment, ProductListFragment.TAG);
                    }
                });

                // Here i rises after the row is added, so it also equals the list size on the last
                // row and hides only that divider.
                i++;

                if (i == productCategories.size()) {
                    row.findViewById(R.id.rentero_divider).setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Returns the row area of a layout block in parent, inflating the block when parent holds no
     * view with the block's id. The layout name comes from BackendManager's product or ticket
     * block name and falls back to rentero_layoutblock_default when it resolves to 0.
     */
    private ViewGroup createSectionContainer(ViewGroup parent, CharSequence title, boolean product) {
        String layoutName = product ? BackendManager.getInstance().getProductLayoutBlock() : BackendManager.getInstance().getTicketLayoutBlock();
        int resId = ResourceUtils.getIdentifier(getResources(), layoutName, "layout");
        if (resId == 0) {
            resId = ResourceUtils.getIdentifier(getResources(), "rentero_layoutblock_default", "layout");
        }

        // Every caller empties parent first, so a new block is normally inflated here.
        ViewGroup root = parent.findViewById(resId);
        if (root == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflating with a null root drops the block root's own layout parameters; addView
            // then gives it parent's default ones.
            root = (ViewGroup) inflater.inflate(resId, null, false);
            parent.addView(root);
        }

        ViewGroup container =  root.findViewById(R.id.rentero_layoutblock_inflation_area);
        ViewGroup headlineView = root.findViewById(R.id.rentero_layoutblock_headLine);
        if (title != null) {
            // The headline name is always the product block name plus _headline, for ticket
            // sections too, with rentero_layoutblock_default_headline as fallback.
            String headLineLayoutName = BackendManager.getInstance().getProductLayoutBlock();
            int headlineResId = ResourceUtils.getIdentifier(getResources(), headLineLayoutName + "_headline", "layout");
            if (headlineResId == 0) {
                headlineResId  = ResourceUtils.getIdentifier(getResources(), "rentero_layoutblock_default_headline", "layout");
            }

            // An existing headline is reused and only its text replaced; a new one is put first in
            // the headline area.
            AppCompatTextView headline = (AppCompatTextView) headlineView.findViewById(headlineResId);
            if (headline == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                headline = (AppCompatTextView) inflater.inflate(headlineResId, null, false);
                headlineView.addView(headline, 0);
            }
            headline.setText(title);
        }
        return container;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets the indicator before any sync started below sets it again.
        getNavigationController().setLoading(false); // stop sync animations

        RenteroLibraryFacade.addTicketSyncListener(this);
        RenteroLibraryFacade.addTicketDownloadListener(this);

        RenteroLibraryFacade.addProductSyncListener(this);

        // Syncing is only attempted for anonymous tickets or a logged-in password or TCONNECT
        // user; the same check gates syncTickets.
        MobileShopAuthType authType = LoginHelper.getAuthType(getContext());
        boolean authenticated = authType == MobileShopAuthType.USER_PASSWORD ||
                authType == MobileShopAuthType.TCONNECT;
        if (ticketDataProvider.hasAnonymousTickets() ||
                (authenticated && LoginHelper.isAuthenticated(getContext()))) {
            boolean ticketSyncRunning = TicketSyncService.isRunning(getActivity().getApplicationContext());
            // && binds tighter than ||: only a meta download starts when the sync service already
            // runs, or when no purchase was interrupted and no ticket sync is missing. Example:
            // purchaseInterrupted true with the service idle gives false || false, so a full sync
            // with the sync service runs instead.
            if (!purchaseInterrupted && !AppSyncHelper.isTicketSyncMissing(getActivity().getApplicationContext()) || ticketSyncRunning) {
                syncIfNotRunning();
            } else {
                syncTickets(true);
            }
            getNavigationController().refresh();

            scheduleNextRefresh();
        }
    }

    /**
     * Redraws both sections from the database each time the fragment resumes, so changes made
     * while paused appear without waiting for a callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadTicketMetas();
        renderTicketSection();
        renderProductSections();
    }

    @Override
    public void onStop() {
        // Stops the refresh chain and removes exactly the listeners onStart added; the purchase
        // listener stays until onDestroy.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        getNavigationController().setLoading(false);
        RenteroLibraryFacade.removeTicketSyncListener(this);
        RenteroLibraryFacade.removeTicketDownloadListener(this);

        RenteroLibraryFacade.removeProductSyncListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        RenteroLibraryFacade.removePurchaseListener(this);
        super.onDestroy();
    }

    /**
     * The dashboard opens without login; sync eligibility is checked separately in onStart and
     * syncTickets.
     */
    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dashboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manual refresh starts a ticket sync without the sync service plus a manifest sync, then
        // shows the indicator if either started.
        if (item.getItemId() == R.id.action_refresh) {
            syncTickets(false);
            productSyncRunning = RenteroLibraryFacade.startManifestSync(getActivity(), false, true);
            updateNavigationState();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Replaces any pending timer with one firing at computeNextRefreshTime. The task runs on the
     * Timer's own thread, so it posts the reload and redraw to the UI thread and skips them when
     * the fragment has no activity; after redrawing it schedules itself again, a chain that lasts
     * until onStop cancels it.
     */
    private void scheduleNextRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        refreshTimer = new Timer();
        Date nextTime = computeNextRefreshTime();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadTicketMetas();
                            renderTicketSection();
                            scheduleNextRefresh();
                        }
                    });
                }
            }
        }, nextTime);
    }

    /**
     * Takes the earliest of one day from now and each shown ticket's next period begin. Example:
     * if one ticket's next period starts in 5 hours, the timer fires in 5 hours instead of 24;
     * with an empty ticketMetas it fires in 24.
     */
    private Date computeNextRefreshTime() {
        Calendar tomorrowCalendar = Calendar.getInstance(Locale.getDefault());
        tomorrowCalendar.add(Calendar.DATE, 1);
        long originalVal = tomorrowCalendar.getTimeInMillis();
        long returnVal = originalVal;
        for (BaseTicketMeta ticketMeta : ticketMetas) {
            long nextPeriodBeginMs = ticketMeta.getNextPeriodBegin(getActivity(), 0, true);
            returnVal = nextPeriodBeginMs < returnVal ? nextPeriodBeginMs : returnVal;
        }
        if (returnVal < originalVal) {
            return new Date(returnVal);
        }
        return new Date(originalVal);
    }

    /**
     * When the user is not eligible no sync starts and ticketSyncStarted keeps its previous value,
     * which is then shown by the indicator and returned.
     */
    private boolean syncTickets(boolean startSyncService) {
        MobileShopAuthType authType = LoginHelper.getAuthType(getContext());
        boolean authenticated = authType == MobileShopAuthType.USER_PASSWORD ||
                authType == MobileShopAuthType.TCONNECT;
        if (ticketDataProvider.hasAnonymousTickets() ||
                (authenticated && LoginHelper.isAuthenticated(getContext()))) {
            this.ticketSyncStarted = RenteroLibraryFacade.startTicketSyncDefault(getActivity(), startSyncService, false);
        }
        updateNavigationState();
        return this.ticketSyncStarted;
    }

    /**
     * Starts a ticket download only while the sync service is idle; otherwise returns false
     * without doing anything.
     */
    private boolean syncIfNotRunning() {
        if (!TicketSyncService.isRunning(getActivity())) {
            return RenteroLibraryFacade.startTicketDownload(getActivity());
        }
        return false;
    }

    /**
     * The indicator stays on while either a ticket or a product sync is marked running. The empty
     * view is hidden on every call, whatever the product data.
     */
    private void updateNavigationState() {
        if (getNavigationController() != null) {
            getNavigationController().setLoading(ticketSyncStarted || productSyncRunning);
        }
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void setupNavigation() {
        // Sets the dashboard title and turns off back navigation, since this is a top-level
        // screen.
        getNavigationController().setTitle(R.string.headline_dashboard);
        getNavigationController().refresh();
        getNavigationController().setBackEnabled(false);
        getNavigationController().refresh();
    }

    @Override
    public void onTicketSyncFinished(boolean isActive) {
        // Redraws only when isActive is true, using ticketMetas as it stands without reloading,
        // then starts a download unless the sync service still runs.
        purchaseInterrupted = false;
        if (isActive) {
            renderTicketSection();
        }
        ticketSyncStarted = false;
        updateNavigationState();
        syncIfNotRunning();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus error) {
        // A null status is only logged; nothing below uses the status.
        if (error == null) {
            LogCat.w(TAG, "onTicketSyncFailed status is null");
        }
        // After an interrupted purchase a failed sync shows a dialog that cannot be cancelled; the
        // flag stays true until its button is pressed, so each further failure before then shows
        // another dialog.
        if (purchaseInterrupted) {
            String title = getActivity().getString(R.string.error_network_unreachable_title);
            String message = getActivity().getString(R.string.error_network_sync_after_buy_tiemout_failed);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    purchaseInterrupted = false;
                    dialog.dismiss();
                }
            });
            alertDialog.setCancelable(false);
            AlertDialog dialog = alertDialog.create();
            dialog.show();
        }

        renderTicketSection();
        this.ticketSyncStarted = false;
        updateNavigationState();
    }

    @Override
    public void onTicketMetaDownloadStarted(int count) {
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> purchaseIds) {
        // Redraws the current ticketMetas without reloading from the database.
        renderTicketSection();
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> purchaseIds) {
    }

    @Override
    public void onTicketMetaDownloadStopped() {
        // Unlike the finished callback, this reloads ticketMetas from the database before
        // redrawing.
        ticketSyncStarted = false;
        loadTicketMetas();
        renderTicketSection();
    }

    @Override
    public void onPurchaseFinished() {
        // Needed because the purchase listener outlives onStop. Reloads and redraws the tickets,
        // shows a non-cancellable confirmation dialog, then starts downloading tickets.
        if (getContext() != null) {
            loadTicketMetas();
            renderTicketSection();

            progressDialog = new ProgressDialog(getContext());
            String dialogTitle = getResources().getString(R.string.dialog_purchase_Confirmation_title);
            String dialogMessage = getResources().getString(R.string.dialog_purchase_Confirmation_message);
            progressDialog.setTitle(dialogTitle);
            progressDialog.setMessage(dialogMessage);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                    .getString(R.string.dialog_set), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            progressDialog.show();

            // Runs after show(), when the dialog's views exist; the spinner drawable is swapped
            // for an accept icon given the spinner's bounds so it takes the same place and size.
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
            Drawable progressBarIcon = ContextCompat.getDrawable(getContext(), R.drawable.rentero_ic_action_accept_dark);
            progressBarIcon.setBounds(progressBar.getIndeterminateDrawable().getBounds());
            progressBar.setIndeterminateDrawable(progressBarIcon);

            syncIfNotRunning();
        }
    }

    @Override
    public void onPurchaseInterrupted() {
        purchaseInterrupted = true;
    }


    @Override
    public void onTicketDownloadStarted(String purchaseId) {
        // Marks the first shown ticket with this purchase id as loading, clearing its template and
        // error flags, and redraws; ids not in ticketMetas are ignored.
        for (BaseTicketMeta ticketMeta : ticketMetas) {
            if (ticketMeta.getPurchaseId().equals(purchaseId)) {
                ticketMeta.setTemplate(false);
                ticketMeta.setLoading(true);
                ticketMeta.setDownloadError(false);

                renderTicketSection();
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFinished(String purchaseId) {
        // as soon as onTicketDownloadFinished is called, ticketMeta has template - no need to query DB again
        for (BaseTicketMeta ticketMeta : ticketMetas) {
            // Sets template, clears loading and error, notifies Backend of the download, then
            // redraws only this match.
            if (ticketMeta.getPurchaseId().equals(purchaseId)) {
                ticketMeta.setTemplate(true);
                ticketMeta.setLoading(false);
                ticketMeta.setDownloadError(false);
                BackendManager.getInstance();
                Backend.notifyTicketDownloaded();
                renderTicketSection();
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFailed(String purchaseId, int reasonCode) {
        for (BaseTicketMeta ticketMeta : ticketMetas) {
            // Sets downloadError on the first match so the next render binds that row with the
            // error flag.
            if (ticketMeta.getPurchaseId().equals(purchaseId)) {
                ticketMeta.setTemplate(false);
                ticketMeta.setLoading(false);
                ticketMeta.setDownloadError(true);

                renderTicketSection();
                break;
            }
        }
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // Closes the purchase confirmation dialog if it still shows, then restarts the refresh
        // timer from the current ticketMetas.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        this.scheduleNextRefresh();
    }

    /**
     * Product screens opened from this dashboard are built with the activity's context fragment;
     * getConFragment returns the same object.
     */
    public final CartContextFragment getActivityContextFragment() {
        return mActivity.getContextFragment();
    }

    @Override
    public CartContextProvider getConFragment() {
        return mActivity.getContextFragment();
    }

    // product sync callbacks
    @Override
    public void onProductSyncFinished() {
        // Both product sync outcomes show the empty text, clear the product flag, redraw the
        // product sections and update the indicator; renderProductSections hides the empty text
        // again if categories exist.
        emptyTextView.setVisibility(View.VISIBLE);
        productSyncRunning = false;
        renderProductSections();
        updateNavigationState();
    }

    @Override
    public void onProductSyncFailed(int reason) {
        // Failure is handled exactly like success; the reason is not used.
        emptyTextView.setVisibility(View.VISIBLE);
        productSyncRunning = false;
        renderProductSections();
        updateNavigationState();
    }
}
