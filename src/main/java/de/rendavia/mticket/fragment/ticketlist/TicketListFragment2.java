/*
 * Shows the user's tickets in a tabbed pager, or a login panel when there are no anonymous tickets
 * and no logged-in user-password or TCONNECT account. It registers for library purchase,
 * ticket-sync and ticket-download events in onCreate and unregisters in onDestroy. Those events
 * switch the navigation bar's loading indicator, start differential downloads and tell the
 * registered tab fragments to reload. Tab fragments join through addRefreshListener, and a Timer
 * fires at the earliest refresh time any of them asks for, at most one day ahead, reloading them
 * on the UI thread and rescheduling itself. The visible tab is stored in preferences in onStop and
 * restored in onStart, unless an argument tab overrides it once.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.voucher.ProductVoucherFragment;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContextFragment;
import de.rendavia.mticket.fragment.login.TicketSyncLoginFragment;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.ui.util.BackendSwitchTask;
import de.rendavia.mticket.tracking.TrackerRegistry;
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
 * Ticket list fragment with tabs
 */
public class TicketListFragment2 extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, RenteroLibraryPurchaseEventListener,
        RenteroLibraryTicketDownloadEventListener, RenteroLibraryTicketSyncEventListener2 {

    public static final String TAG = TicketListFragment2.class.getSimpleName();

    /**
     * Argument and flag meaning a purchase was interrupted: when true, onStart forces a full
     * ticket sync and a sync failure shows a network error dialog.
     */
    public static final String KEY_PURCHASE_INTERRUPTED = TicketListFragment2.class.getName() + "key_purchase_interrupted";

    /**
     * Saved-state key for didSelectTab, so the tab passed in the arguments is applied only once
     * and not again after the fragment is recreated.
     */
    private static final String KEY_DID_SELECT_TAB = TicketListFragment2.class.getName() + ".DID_SELECT_TAB";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);

    /**
     * Set in onStart: false while the login panel is shown, true while the pager is shown; it also
     * decides whether the refresh menu item is visible.
     */
    private boolean loggedIn;
    /**
     * Set by onPurchaseInterrupted or the arguments; cleared when a sync finishes or when the user
     * confirms the failure dialog.
     */
    private boolean purchaseInterrupted = false;

    private ViewPager viewPager;
    private TicketListPagerAdapter pagerAdapter;
    private ViewGroup loginContainer;
    private Button registerButton;
    private Button changeBackendButton;
    private Button voucherButton;
    private TicketMetaDao ticketStore;

    /**
     * Tab fragments asking to be reloaded; each one is called by notifyRefreshListeners and asked
     * for its next refresh time by computeNextRefreshTime.
     */
    private final ArrayList<TicketListFragment> refreshListeners = new ArrayList<>();

    /**
     * Non-null only while a refresh is pending; cancelled in onStop and onDestroy.
     */
    private Timer refreshTimer;
    /**
     * Last tab seen by onPageSelected, used to skip tracking when the selection did not really
     * change.
     */
    private TicketListTabId selectedTab;
    /**
     * Purchase confirmation dialog, kept so onAllTicketDownloadsFinished can close it.
     */
    private ProgressDialog progressDialog;
    /**
     * True once an argument tab has been applied; saved with the instance state.
     */
    private boolean didSelectTab = false;

    public TicketListFragment2() {
        // default constructor
    }

    /**
     * The parameter is not read; this constructor only presets the purchase-interrupted argument
     * to false.
     */
    public TicketListFragment2(byte unused) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(TicketListFragment2.KEY_PURCHASE_INTERRUPTED, false);
        this.setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state exists only when the fragment is being recreated.
        if (savedInstanceState != null) {
            didSelectTab = savedInstanceState.getBoolean(KEY_DID_SELECT_TAB, false);
        }

        // start sync
        startTicketSync(true);
        // Without this the options menu callbacks below are not called.
        this.setHasOptionsMenu(true);
        Backend backend = BackendManager.getInstance();
        backend.initialize();
        // Each of these three registrations is undone in onDestroy.
        RenteroLibraryFacade.addPurchaseListener(this);
        RenteroLibraryFacade.addTicketSyncListener(this);
        RenteroLibraryFacade.addTicketDownloadListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Created here because onStart reads it, and onCreateView runs before onStart.
        this.ticketStore = new TicketMetaDao(this.getActivity(), DatabaseProvider.getInstance(this.getActivity()));

        // create basic view
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ticketlist_pager, container, false);
        viewPager = rootView.findViewById(R.id.rentero_ticketlist_pager);

        // prepare pager adapter
        pagerAdapter = new TicketListPagerAdapter(getActivity(), getChildFragmentManager());
        // keep 2 offscreen pages
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        // Page changes come back to onPageSelected for tracking.
        viewPager.addOnPageChangeListener(this);

        // remember whether a purchase was interrupted
        if (this.getArguments() != null) {
            // Read here rather than in onCreate; onStart uses the value to choose between a forced
            // full sync and a differential download.
            this.purchaseInterrupted = this.getArguments().getBoolean(KEY_PURCHASE_INTERRUPTED, false);
        }

        loginContainer = (ViewGroup) rootView.findViewById(R.id.rentero_ticketlist_login);
        registerButton = (Button) loginContainer.findViewById(R.id.rentero_ticketlist_login_register);
        registerButton.setOnClickListener(this);
        changeBackendButton = (Button) loginContainer.findViewById(R.id.rentero_ticketlist_login_change_backend);
        voucherButton = loginContainer.findViewById(R.id.rentero_ticketlist_voucher_button);
        voucherButton.setOnClickListener(this);
        Backend backend = BackendManager.getInstance();
        backend.updateLoginViews();
        // The voucher and change-backend buttons are hidden here, so their onClick branches run
        // only if something else shows them.
        voucherButton.setVisibility(View.GONE);

        // Login screen.
        registerButton.setOnClickListener(this);
        changeBackendButton.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    protected void setupNavigation() {
        // Sets up the bar: title, no back button, and a buy action that opens the product list.
        this.getNavigationController().setTitle(R.string.headline_purchases);

        final Backend backend = BackendManager.getInstance();
        backend.initialize();
        backend.refreshSession();

        this.getNavigationController().setBackEnabled(false);
        this.getNavigationController().setActionButton(this.getString(R.string.button_buy_start), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerRegistry.getInstance().trackButtonEvent("purchaseList.buyTicket");
                // The product list gets the activity's cart context and the origin "direct".
                final ProductListPagerFragment f = new ProductListPagerFragment(TicketListFragment2.this.getContextFragment());
                f.initArguments().putString("origin", "direct");
                getEosFragmentManager().showFragment(f, ProductListPagerFragment.TAG);
            }
        });
        this.getNavigationController().setActionEnabled(true);
        RenteroLibraryFacade.getJourneyPlannerIntent();
        BackendManager.getInstance().updateTitleBar();
        this.getNavigationController().showActions();
        this.getNavigationController().refresh();
    }

    /**
     * Delegates to the hosting activity's cart context fragment.
     */
    public final CartContextFragment getContextFragment() {
        return mActivity.getContextFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        final MobileShopAuthType authType = LoginHelper.getAuthType(getContext());

        // if we have no anonymous ticket, check for logged in user, if there is no user show login screen
        if (!this.ticketStore.hasAnonymousTickets() && (authType != MobileShopAuthType.USER_PASSWORD && authType != MobileShopAuthType.TCONNECT
                || !LoginHelper.isLoggedIn(getContext()))) {
            // Login panel case: no anonymous tickets and either the auth type is neither
            // USER_PASSWORD nor TCONNECT or nobody is logged in; && binds tighter than ||, so the
            // test reads !anon && (otherType || !loggedIn). Example: no anonymous tickets,
            // USER_PASSWORD, not logged in: login panel.
            this.loggedIn = false;
            this.loginContainer.setVisibility(View.VISIBLE);
            this.viewPager.setVisibility(View.GONE);

            // Navigation: login
            this.getNavigationController().showActions();
            this.getNavigationController().refresh();
        } else {
            this.loggedIn = true;
            this.loginContainer.setVisibility(View.GONE);
            this.viewPager.setVisibility(View.VISIBLE);

            // start check for new tickets
            boolean syncAlreadyRunning = TicketSyncService.isRunning(this.getActivity().getApplicationContext());
            // A differential download suffices when no purchase was interrupted and no sync is
            // missing, or when a sync is already running; in that case tryStartSync starts nothing
            // and the bar only shows loading. Example: purchase interrupted and nothing running:
            // forced full sync.
            if (!this.purchaseInterrupted && !AppSyncHelper.isTicketSyncMissing(this.getActivity().getApplicationContext())
                    || syncAlreadyRunning) {
                // no full sync needed, so check for differential sync download
                tryStartSync();
                // reflect sync status in navigation bar
                this.setNavigationLoading(syncAlreadyRunning);
            } else {
                // force a full sync of ticket meta data
                startTicketSync(true);
            }

            // select saved tab
            TicketListTabId tab = TicketListTabId.fromInt(PrefsHelper.getInteger(this.getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB,
                    TicketListTabId.VALID.toInt()));
            // fromInt can return null for a stored value it does not know; VALID is the fallback.
            if (tab == null) {
                tab = TicketListTabId.VALID;
            }

            // The argument tab wins only on the first start; an unknown argument value leaves tab
            // null, which indexOfTab turns into -1.
            if (!didSelectTab && getArguments() != null) {
                // argument supplies a different tab, activate that fragment
                int argumentTab = this.getArguments().getInt("de.rendavia.mticket.RenteroLibrary.TICKETLIST_TAB", -1);
                if (argumentTab != -1) {
                    tab = TicketListTabId.fromInt(argumentTab);
                    didSelectTab = true;
                }
            }

            // -1 when the tab is not in the adapter, for example CREDIT stored while the backend
            // has no credit tickets; the first page is shown then.
            int index = ((TicketListPagerAdapter)this.viewPager.getAdapter()).indexOfTab(tab);
            if (index < 0) {
                index = 0;
            }

            // Set before setCurrentItem so the resulting onPageSelected sees no change and does
            // not track a selection the user did not make.
            selectedTab = tab;
            this.viewPager.setCurrentItem(index);

            // init and update basic navigation bar
            this.getNavigationController().showActions();
            this.getNavigationController().refresh();

            // Started only when the pager is shown; onStop cancels it.
            this.scheduleRefresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_DID_SELECT_TAB, didSelectTab);
    }

    @Override
    public void onStop() {
        // No refreshes while the fragment is stopped.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        this.getNavigationController().refresh();
        int pos = this.viewPager.getCurrentItem();

        // save last active tab
        TicketListTabId current = ((TicketListPagerAdapter)this.viewPager.getAdapter()).getTabId(pos);
        // Read back by onStart as the default tab; this runs even when the login panel was shown.
        PrefsHelper.setInteger(this.getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, Integer.valueOf(current.toInt()));

        // update state of navigation bar
        this.getNavigationController().refresh();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancelled again because sync and purchase callbacks can call scheduleRefresh after
        // onStop.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        RenteroLibraryFacade.removeTicketSyncListener(this);
        RenteroLibraryFacade.removePurchaseListener(this);
        RenteroLibraryFacade.removeTicketDownloadListener(this);
        super.onDestroy();
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Returns false; when nobody is logged in, onStart shows the login panel itself.
        return false;
    }

    // adjust visibility of menu options
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // refresh button
        item = menu.findItem(R.id.action_refresh);
        if (item != null) {
            // Refresh is offered only while the pager is shown.
            item.setVisible(this.loggedIn);
        }

        // cart contents
        item = menu.findItem(R.id.action_cart);

        if (item != null) {
            if (this.mActivity.getContextFragment() != null) {
                this.mActivity.getContextFragment().getCartContext().getCartPriceRequestBody();
            }
            BackendManager.getInstance().refreshCartBadge();

            // The cart item is always hidden here, whatever the cart holds.
            item.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ticketlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh runs startTicketSync(false); the cart item pops the summary if it is the target
        // fragment, otherwise opens it.
        if (item.getItemId() == R.id.action_refresh) {
            // refresh (always force check with backend)
            startTicketSync(false);
        } else if (item.getItemId() == R.id.action_cart) {
            // show/pop summary fragment
            if (this.getTargetFragment() instanceof SummaryFragment) {
                getEosFragmentManager().popBackStack();
            } else {
                startFragment(new SummaryFragment(this.mActivity.getContextFragment()), SummaryFragment.TAG);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void scheduleRefresh() {
        // A cancelled java.util.Timer cannot schedule again, so each call cancels the old one and
        // makes a new Timer, leaving one pending task.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        this.refreshTimer = new Timer();
        Date date = this.computeNextRefreshTime();

        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // When the fragment is detached, getActivity is null and the task ends without
                // rescheduling, which stops the chain.
                if (TicketListFragment2.this.getActivity() != null) {
                    // the Timer executes in a different thread than the main (ui) thread, therefore.
                    // runOnUiThread must be used in order to avoid exceptions
                    TicketListFragment2.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // notify all listeners and reschedule timer
                            TicketListFragment2.this.notifyRefreshListeners();
                            // Rescheduling after the reload lets the listeners report fresh
                            // refresh times.
                            TicketListFragment2.this.scheduleRefresh();
                        }
                    });
                }
            }
        }, date);
    }

    /**
     * Calls reloadTickets on each registered fragment in registration order; used by the timer,
     * sync and meta-download completion, and a finished purchase.
     */
    protected final void notifyRefreshListeners() {
        for (TicketListFragment c : this.refreshListeners) {
            c.reloadTickets();
        }
    }

    /**
     * Result is the earliest of now plus one day and every listener time other than -1.
     */
    private Date computeNextRefreshTime() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Example: at 10:00, one listener returns 14:00 today and another -1: refresh at 14:00. A
        // listener wanting 12:00 tomorrow loses to the default of 10:00 tomorrow.
        cal.add(Calendar.DATE, 1); // default: refresh again in one day

        long refresh = cal.getTimeInMillis();

        // ask all refresh listeners if they want to be informed earlier and use the earliest wish
        for (TicketListFragment c : this.refreshListeners) {
            long nextRefresh = c.getNextRefreshTime();
            // -1 means the listener has no wish.
            if (nextRefresh != -1) {
                if (nextRefresh < refresh) {
                    refresh = nextRefresh;
                }
            }
        }

        return new Date(refresh);
    }


    /**
     * Always turns the loading indicator on and returns what startTicketSyncDefault returns; force
     * is passed through.
     */
    private boolean startTicketSync(boolean force) {
        boolean synAlreadyRunning = RenteroLibraryFacade.startTicketSyncDefault(this.getActivity(), force, false);
        this.setNavigationLoading(true);
        return synAlreadyRunning;
    }

    /**
     * Starts a ticket download only when TicketSyncService is not running; returns false without
     * starting one otherwise.
     */
    private boolean tryStartSync() {
        if (!TicketSyncService.isRunning(this.getActivity())) {
            return RenteroLibraryFacade.startTicketDownload(this.getActivity());
        }
        return false;
    }

    private void setNavigationLoading(boolean loading) {
        // Guards against a missing navigation controller, which some callbacks can meet.
        if (this.getNavigationController() != null) {
            this.getNavigationController().setLoading(loading);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dispatches on the clicked view's id; ids not listed are ignored.
        if (id == R.id.rentero_ticketlist_login_register) {
            // login
            TrackerRegistry.getInstance().trackButtonEvent("purchaseList.login");
            TicketSyncLoginFragment fragment = new TicketSyncLoginFragment(mActivity.getContextFragment());
            this.getEosFragmentManager().showFragment(fragment, TicketSyncLoginFragment.CLASS_NAME);
        } else if (id == R.id.rentero_ticketlist_login_change_backend) {
            // change backend
            if (getActivity() instanceof RenteroActivity) {
                final RenteroActivity activity = (RenteroActivity) getActivity();

                BackendManager.showBackendChoiceDialog(activity, activity.getString(R.string.dialog_backend_choice), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the chosen entry in BackendManager.getBackends().
                        final Backend b = BackendManager.getBackends().get(which);
                        // Choosing the current backend asks nothing and only closes the choice
                        // dialog.
                        if (!b.equals(BackendManager.getInstance())) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                            alert.setTitle(R.string.backend);
                            alert.setMessage(R.string.dialog_backend_change_confirm);
                            alert.setCancelable(false);
                            alert.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The switch runs in a BackendSwitchTask only after the user
                                    // confirms.
                                    BackendSwitchTask task = new BackendSwitchTask(activity);
                                    task.execute(b);
                                    dialog.dismiss();
                                }
                            });
                            alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            alert.create().show();
                        }
                        // The choice dialog is closed in every case, after any confirm dialog has
                        // been opened.
                        dialog.dismiss();
                    }

                }).show();

            } else {
                // This branch needs the activity API to build its dialogs.
                throw new IllegalStateException("Activity must be a intsance of " + RenteroActivity.TAG);
            }
        } else if (id == R.id.rentero_ticketlist_voucher_button) {
            // Opened with the origin "direct" and shown under ProductFragment.TAG.
            ProductVoucherFragment f = new ProductVoucherFragment(mActivity.getContextFragment());
            f.initArguments().putString("origin", "direct");
            this.mActivity.getEosFragmentManager().showFragment(f, ProductFragment.TAG);
        }
    }


    /* RenteroLibraryTicketSyncEventListener2 implementation */

    @Override
    public void onTicketSyncFinished(boolean syncFailed) {
        // Runs even when syncFailed is true: clears the loading state and the interrupted flag,
        // reloads, then tries a differential download.
        this.setNavigationLoading(false);
        this.purchaseInterrupted = false;

        // reload all tickets, the may have been a variety of changes
        this.notifyRefreshListeners();

        this.tryStartSync();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus httpResponseStatus) {
        // A null status is only logged; handling continues.
        if (httpResponseStatus == null) {
            LogCat.w(TAG, "onTicketSyncFailed status is null");
        }

        this.setNavigationLoading(false);

        // The error dialog appears only after an interrupted purchase; the flag stays set until
        // the user confirms, so each failure before that shows another dialog.
        if (this.purchaseInterrupted) {
            String errorTitle = this.getActivity().getString(R.string.error_network_unreachable_title);
            String errorMessage = this.getActivity().getString(R.string.error_network_sync_after_buy_tiemout_failed);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
            dialog.setTitle(errorTitle);
            dialog.setMessage(errorMessage);
            dialog.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    TicketListFragment2.this.purchaseInterrupted = false;
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    @Override
    public void onTicketMetaDownloadStarted(int i) {
        // Loading starts with the meta download; onTicketMetaDownloadStopped ends it.
        this.setNavigationLoading(true);
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> list) {
        // New meta data can add or change tickets, so every tab reloads.
        this.notifyRefreshListeners();
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus httpResponseStatus, List<String> list) {
    }

    @Override
    public void onTicketMetaDownloadStopped() {
        // Rescheduling picks up refresh times from tickets that just arrived.
        this.setNavigationLoading(false);
        this.scheduleRefresh();
    }


    /* RenteroLibraryPurchaseEventListener implementation */

    @Override
    public void onPurchaseFinished() {
        // When the fragment is detached, nothing happens, including no reload.
        if (getContext() != null) {
            this.getNavigationController().setLoading(false);
            // pop up dialog to inform user
            this.progressDialog = new ProgressDialog(this.getContext());

            String pdTitle = this.getResources().getString(R.string.dialog_purchase_Confirmation_title);
            String pdMessage = this.getResources().getString(R.string.dialog_purchase_Confirmation_message);
            this.progressDialog.setTitle(pdTitle);
            this.progressDialog.setMessage(pdMessage);

            this.progressDialog.setCancelable(false);
            // Only an OK button closes the dialog early; otherwise onAllTicketDownloadsFinished
            // closes it.
            this.progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.dialog_set), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            this.progressDialog.show();

            // Looked up after show(), because the dialog's views exist only once it has been
            // shown; the spinner is swapped for a check mark with the same bounds.
            ProgressBar progressBar = this.progressDialog.findViewById(android.R.id.progress);
            Drawable d = ContextCompat.getDrawable(this.getContext(), R.drawable.rentero_ic_badge_check_mask);
            d.setBounds(progressBar.getIndeterminateDrawable().getBounds());
            progressBar.setIndeterminateDrawable(d);

            // Reloads the tabs, reschedules the timer and then starts a download of the new
            // tickets.
            this.notifyRefreshListeners();
            this.scheduleRefresh();
            this.tryStartSync();
        }

    }

    @Override
    public void onPurchaseInterrupted() {
        // Only sets the flag; the next onStart or sync result acts on it.
        this.purchaseInterrupted = true;
    }

    /**
     * Subscribe a single listener to refresh requests.
     */
    public final void addRefreshListener(TicketListFragment listener) {
        // No duplicate check: a fragment added twice is reloaded twice.
        this.refreshListeners.add(listener);
    }

    /**
     * Unsubscribe a refresh listener.
     */
    public final void removeRefreshListener(TicketListFragment listener) {
        // Removes one occurrence only.
        this.refreshListeners.remove(listener);
    }

    /* OnPageChangeListener implementation */

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Tracks a tab change once per real change, mapping EXPIRED to the "history" event.
        final TicketListTabId selected = pagerAdapter.getTabId(position);
        if (selected == selectedTab) {
            // selection unchanged, nothing to track
            return;
        }
        selectedTab = selected;
        switch (selected) {
            case VALID:
                TrackerRegistry.getInstance().trackButtonEvent("purchaseList.valid");
                break;
            case CREDIT:
                TrackerRegistry.getInstance().trackButtonEvent("purchaseList.credit");
                break;
            case EXPIRED:
                TrackerRegistry.getInstance().trackButtonEvent("purchaseList.history");
                break;
            default:
                // A null tab from setCurrentItem never gets here because of the equality check
                // above.
                break;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /*RenteroLibraryTicketDownloadEventListener*/
    @Override
    public void onTicketDownloadStarted(String ticketId) {
    }

    @Override
    public void onTicketDownloadFinished(String ticketId) {
    }

    @Override
    public void onTicketDownloadFailed(String ticketId, int isVoucherAvailable) {
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // Closes the purchase confirmation once every ticket download has ended.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }
}
