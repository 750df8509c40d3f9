/*
 * Shows the ticketing section as two tabs: a product catalogue and the signed-in user's orders,
 * with account actions in the options menu. onCreateView inflates the layout and runs initLayout
 * only once, and the tab listener there switches state, which starts loads through
 * ticketingManager. Results come back through onProductListLoaded, onOrderListLoaded and
 * onTicketingError, which post their view changes with runOnUiThread. The shared selectedTab field
 * decides which views are visible, whether the shared progress bar is shown, which menu items
 * appear and what refresh reloads. Clicking a product or an order sends a SHOW_LOWER_PAGE command,
 * with the item in a Bundle, to the fragment controller.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.MentzTicketingOrdersRVAdapter;
import com.ixvatro.MdvCompanion.fragments.dialogFragments.LoginDialog;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCurrentBalance;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingOrderView;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingProductListLayout;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingProductOverviewView;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A fragment which handles all user interaction with the Mentz-Ticketing service of the app
 */
public class MentzTicketingFragment extends AbstractMentzTicketingFragment {

    /**
     * Used as this fragment's sectionTag and saved as the "LastMajorTab" app preference in
     * onResume.
     */
    public static final String TAB_TAG = "mentzticketing";
    private static final String LOG_TAG = "MentzTicketingFragment";

    // Views

    /** Root container for the fragment*/
    private FrameLayout rootView;

    /** Layout container for the order view */
    private FrameLayout orderContainer;

    /** Main application toolbar reference */
    private Toolbar toolbar;

    /** Progress bar for loading indication */
    private ProgressBar progressBar;

    /** RecyclerView to show orders*/
    private RecyclerView orderList;

    /** RecyclerView Adapter for orders list*/
    private MentzTicketingOrdersRVAdapter ordersRVAdapter;

    /** Scroller for product list*/
    private NestedScrollView productListScroller;

    /** TextView to show hints on lists */
    private TextView ordersHintText;

    /** TabLayout for tab switching */
    private TabLayout tabLayout;

    /** The tab element for the orders tab*/
    private TabLayout.Tab orderTab;

    /** The tab element for the product tab*/
    private TabLayout.Tab productTab;

    /** Reference to the selected tab*/
    private TabLayout.Tab selectedTab;


    /**
     * Creates a new instance of the MentzTicketingFragment with no predefined calling
     * FragmentController instance.
     */
    public MentzTicketingFragment() {
        super();
        // Both constructors set sectionTag, so the section is tagged the same way whichever one
        // created the fragment.
        sectionTag = TAB_TAG;
    }

    /**
     * Creates a new instance of the MentzTicketingFragment with an assigned calling
     * FragmentController instance
     */
    public MentzTicketingFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag = TAB_TAG;
    }


    /**
     * Closes the soft keyboard
     */
    @Override
    public void closeSoftKeyboard() {
        // Any exception is swallowed, for example the NullPointerException thrown when the
        // fragment has no activity or rootView has not been inflated yet.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch (Exception e) {
            // Do nothing.
        }
    }


    /**
     * Initializes the main layout and other views of the fragment
     * @param inflater inflater for view creation
     */
    private void initLayout(LayoutInflater inflater) {
        super.initLayout();

        // Get references

        toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        // loginLayout and loginButton are not declared in this class, so they come from the
        // superclass; they are bound here to this fragment's inflated layout.
        loginLayout = (FrameLayout) rootView.findViewById(R.id.loginLayout);

        loginButton = (AppCompatButton) rootView.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });

        productListScroller = (NestedScrollView) rootView.findViewById(R.id.product_list_scroller);
        orderContainer = (FrameLayout) rootView.findViewById(R.id.order_layout_container);
        ordersHintText = (TextView) rootView.findViewById(R.id.order_list_hint);

        orderList = (RecyclerView) rootView.findViewById(R.id.order_list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        orderList.setLayoutManager(llm);
        // The adapter is created only once, together with rootView. orderViewClickListener is a
        // field initializer, so it has already run at construction and is not null here.
        ordersRVAdapter = new MentzTicketingOrdersRVAdapter();
        ordersRVAdapter.setOnClickListener(orderViewClickListener);
        orderList.setAdapter(ordersRVAdapter);

        tabLayout = (TabLayout) rootView.findViewById(R.id.ticketing_tab_bar);
        productTab = tabLayout.newTab().setText(R.string.tab_ticketing_products);
        orderTab = tabLayout.newTab().setText(R.string.tab_ticketing_orders);
        // The add order sets the positions: the product tab is position 0 and the order tab is
        // position 1.
        tabLayout.addTab(productTab);
        tabLayout.addTab(orderTab);
        // selectedTab starts on the product tab before the listener is attached, so menu and
        // refresh logic have a defined tab from the start.
        selectedTab = productTab;
        // Only a change of selection does anything: it records the tab and rebuilds that tab's
        // state. Unselect and reselect events are ignored.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab;
                if(tab == productTab) {
                    MDVLogger.v(LOG_TAG, "producttab");
                    switchToProductState();
                }
                else if(tab == orderTab) {
                    MDVLogger.v(LOG_TAG, "ordertab");
                    switchToOrderState();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //do nothing
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //do nothing
            }
        });
        // Select the initial tab
        tabLayout.getTabAt(selectedTab.getPosition()).select();
    }


    /**
     * Switches the view to the product state:
     *  - Shows the products
     *  - Hides the orders
     */
    private void switchToProductState() {
        // Rebuilds the options menu so onCreateOptionsMenu re-evaluates the refresh item for the
        // new tab.
        getActivity().invalidateOptionsMenu();
        loginLayout.setVisibility(View.GONE);
        orderContainer.setVisibility(View.GONE);
        productListScroller.setVisibility(View.VISIBLE);

        // false lets the ticketing manager reuse a product list it already holds rather than
        // reloading it.
        loadProductList(false);
    }


    /**
     * Switches the view to the order state:
     * - Shows the orders
     * - Hides the products
     */
    private void switchToOrderState() {
        getActivity().invalidateOptionsMenu();
        // Orders need a signed-in user. Otherwise the login layout replaces both lists, and the
        // progress bar is hidden so no spinner from an earlier load stays on screen.
        if (ticketingManager.isSignedIn()) {
            loginLayout.setVisibility(View.GONE);
            productListScroller.setVisibility(View.GONE);
            orderContainer.setVisibility(View.VISIBLE);
            // show loading indicator
            loadOrders();
        } else {
            progressBar.setVisibility(View.GONE);
            orderContainer.setVisibility(View.GONE);
            productListScroller.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Loads the product list
     * @param forceReload should the list be reloaded anyway if there is already a stored list
     */
    private void loadProductList(boolean forceReload) {
        // The progress bar is shared by both tabs, so it is only shown when the product tab is the
        // one on screen.
        if(selectedTab == productTab) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Old products or an old error message are removed before loading. onProductListLoaded or
        // a LISTPRODUCTS error later puts new content in.
        productListScroller.removeAllViews();
        productListScroller.setVisibility(View.VISIBLE);
        ticketingManager.loadProductList(forceReload);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_mentzticketing, menu);
        // Sign-in and account items are mutually exclusive. Refresh is always offered on the
        // product tab but on the order tab only when signed in, because unsigned users see the
        // login layout there.
        final boolean isSignedIn = ticketingManager.isSignedIn();
        menu.findItem(R.id.menu_signin).setVisible(!isSignedIn);
        menu.findItem(R.id.menu_account).setVisible(isSignedIn);
        if (selectedTab == productTab) {
            menu.findItem(R.id.menu_refresh).setVisible(true);
        }
        else if (selectedTab == orderTab) {
            menu.findItem(R.id.menu_refresh).setVisible(isSignedIn);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation. Inflation and initLayout happen only on the
        // first call, so the adapter, the tabs and selectedTab survive when the fragment's view is
        // created again.
        if (rootView == null) {
            // The layout is inflated without a parent and cast to FrameLayout, so its root element
            // must be a FrameLayout.
            rootView = (FrameLayout) inflater.inflate(R.layout.fragment_mentzticketing, null, false);
            initLayout(inflater);
        }
        else {
            ((LinearLayout)getActivity().findViewById(R.id.toolbar_container)).removeAllViews();
        }
        // Runs on both paths, so the app bar scroll setting is applied every time the view is
        // handed out.
        changeAppBarScrollability(false);
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // On the product tab a refresh passes true to bypass any stored list. On the order tab,
        // loadOrders shows stored data again and then decides whether to fetch.
        if (itemId == R.id.menu_refresh) {
            if (selectedTab == productTab) {
                loadProductList(true);
            }
            else {
                loadOrders();
            }
        } else if (itemId == R.id.menu_signin) {
            showLoginDialog();
        } else if (itemId == R.id.menu_account) {
            // labels and commands are parallel lists: the label at index i shows command i, and
            // the chosen command string is what onItemSelected receives.
            final ArrayList<String> labels = new ArrayList<>();
            labels.add(getResources().getString(R.string.mentzticketing_edituseraccount));
            labels.add(getResources().getString(R.string.mentzticketing_signout));
            final ArrayList<String> commands = new ArrayList<>();
            commands.add("editUserAccount");
            commands.add("signout");
            showDialogChoice(null, labels, commands, new MdvTabActivity.DialogResponseListener() {
                @Override
                public void onCancel() {
                }
                @Override
                public void onItemSelected(String chosenCommand) {
                    if (chosenCommand.equals("editUserAccount")) {
                        // Opens the account page as a web view fragment with Action "EditAccount"
                        // and adds it to the back stack.
                        MentzTicketingWebViewFragment webViewFragment = new MentzTicketingWebViewFragment(getAppFragmentController());
                        Bundle bundle = new Bundle();
                        bundle.putString("Action", "EditAccount");
                        Command cmd = new Command("SHOW_LOWER_PAGE");
                        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                        cmd.setParameter("PARAMETER_PAGE", webViewFragment);
                        cmd.setParameter("PARAMETER_PAGE_ARGUMENTS", bundle);
                        getAppFragmentController().onCommandTriggered(MentzTicketingFragment.this, cmd);
                    } else if (chosenCommand.equals("signout")) {
                        // The screen is not updated here; onSignOut does that.
                        ticketingManager.signOut();
                    }
                }
            });

        } else {
            return super.onOptionsItemSelected(item);
        }
        return false;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onCreditCharged() {
    }

    @Override
    public void onSignIn(final String username) {
        // Swaps the sign-in and account menu items to match the new sign-in state.
        getActivity().invalidateOptionsMenu();
        // Dismisses the login dialog, if one is open, and reloads the current tab on the UI
        // thread. On the order tab that now shows the orders instead of the login layout.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
                reloadCurrentTab();
            }
        });
    }

    @Override
    public void onSignOut() {
        // Reloading after sign-out sends the order tab back to the login layout, because
        // switchToOrderState checks isSignedIn.
        getActivity().invalidateOptionsMenu();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadCurrentTab();
            }
        });
    }


    @Override
    public void onOrderListLoaded(List<MentzTicketingPurchasedTicket> orders) {
        // Only hides the shared spinner when the order tab is visible, so a product load still in
        // progress keeps its indicator.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectedTab == orderTab) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Add orders to list
        addOrdersToList(orders);
        // The count is checked after the new orders are added. The empty hint therefore appears
        // only when the adapter reports no orders at all.
        if (ordersRVAdapter.getOrderCount() == 0) {
            // Show empty order list hint
            getActivity().runOnUiThread(new Runnable() {
               @Override
                public void run() {
                    ordersHintText.setVisibility(View.VISIBLE);
                    ordersHintText.setText(R.string.mentzticketing_hint_empty_orderlist);
                }
            });
        }
    }


    /**
     * Stores the balance in the adapter and posts a refresh of the list to the UI thread.
     */
    private void addBalanceToList(final MentzTicketingCurrentBalance balance) {
        ordersRVAdapter.setBalance(balance);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ordersRVAdapter != null) {
                    ordersRVAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * Sorts orders into two segments. Orders with a barcode that are also valid go under active
     * orders, and all others go under recent orders. For example, a valid order whose barcode is
     * null is listed as recent.
     */
    private void addOrdersToList(final List<MentzTicketingPurchasedTicket> orders) {
        for(MentzTicketingPurchasedTicket order : orders) {
            if(order.getBarcode() != null && order.isValid()) {
                ordersRVAdapter.addToSegment(I18n.get("MentzTicketing.ActiveOrders"), order);
            }
            else {
                ordersRVAdapter.addToSegment(I18n.get("MentzTicketing.RecentOrders"), order);
            }
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ordersRVAdapter != null) {
                    ordersRVAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public void onProductListLoaded(final Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> productsByCategory) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // NestedScrollView accepts only one direct child, so the previous list or error
                // view must be removed before a new layout is added.
                productListScroller.removeAllViews();
                if(selectedTab == productTab) {
                    progressBar.setVisibility(View.GONE);
                }
                // getContext() is null once the fragment is detached. In that case the spinner is
                // still cleared but no list is built.
                if(getContext() != null) {
                    MentzTicketingProductListLayout layout = new MentzTicketingProductListLayout(getContext(), productsByCategory);
                    layout.setProductViewClickListener(productViewClickListener);
                    productListScroller.addView(layout);
                }
            }
        });
    }

    @Override
    public void onPurchaseCompleted() {
        // Nothing to do here
    }

    @Override
    public void onTicketingError(final MentzTicketingError error) {
        // Every error is handled except GETUSERDATA errors that are not of type AUTHORIZATION. For
        // example, a GETUSERDATA authorization error reaches the last branch and shows a dialog,
        // while any other GETUSERDATA error is dropped silently.
        if(error.getProcess() != MentzTicketingError.Process.GETUSERDATA || error.getErrorType() == MentzTicketingError.ErrorType.AUTHORIZATION ) {
             if (error.getProcess() == MentzTicketingError.Process.SIGNIN) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Puts the login dialog back into its idle state and shows the error
                        // message in it.
                        loginDialog.setDialogState(LoginDialog.IDLE_STATE, error.getMessage());
                    }
                });
            } else if(error.getProcess() == MentzTicketingError.Process.LISTPRODUCTS) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the product list with one horizontally centred error text
                        // inside a LinearLayout, which keeps the scroller at a single child.
                        productListScroller.removeAllViews();
                        if(selectedTab == productTab) {
                            progressBar.setVisibility(View.GONE);
                        }
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout ll = new LinearLayout(getContext());
                        ll.setLayoutParams(params);

                        TextView errorText = new TextView(getContext());
                        LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        paramsTV.gravity = Gravity.CENTER_HORIZONTAL;
                        errorText.setLayoutParams(paramsTV);
                        // Padding values are raw pixels, not density-scaled units.
                        errorText.setPadding(20, 60, 20, 20);
                        errorText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        errorText.setText(error.getMessage());
                        ll.addView(errorText);
                        productListScroller.addView(ll);
                    }
                });
            } else if(error.getProcess() == MentzTicketingError.Process.LISTORDERS) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(selectedTab == orderTab) {
                            progressBar.setVisibility(View.GONE);
                        }
                        // With no orders listed, the message goes into the hint text. With orders
                        // already listed, a dialog is shown only while the order tab is visible,
                        // and the existing list stays in place.
                        if(ordersRVAdapter.getOrderCount() == 0) {
                            ordersHintText.setText(error.getMessage());
                            ordersHintText.setVisibility(View.VISIBLE);
                        }
                        else if (selectedTab == orderTab) {
                            showInformationDialog(error.getMessage());
                        }
                    }
                });
            } else if (!(error.getProcess() == MentzTicketingError.Process.GETUSERCREDIT)) {
                // GETUSERCREDIT errors are not shown. Errors from any other process not handled
                // above appear in an information dialog.
                showInformationDialog(error.getMessage());
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(I18n.get("Sidebar.Ticketing"));
        // The optional "SelectedTab" argument takes "OrderTab" or "ProductTab", ignoring case.
        // Selecting a different tab fires the tab listener, which loads that tab. In every other
        // case, for example "OrderTab" while the order tab is already selected, the current tab is
        // reloaded directly, so each resume loads data exactly once.
        final String requestedTab = getArguments() == null ? null : getArguments().getString("SelectedTab");
        if ("OrderTab".equalsIgnoreCase(requestedTab) && selectedTab != orderTab) {
            tabLayout.getTabAt(orderTab.getPosition()).select();
        }
        else if ("ProductTab".equalsIgnoreCase(requestedTab) && selectedTab != productTab) {
            tabLayout.getTabAt(productTab.getPosition()).select();
        }
        else {
            reloadCurrentTab();
        }
        if (getArguments()!=null) {
            // The tab request and the "Login" action are consumed here, so returning to this
            // fragment later does not apply them again.
            getArguments().remove("SelectedTab");
        	// Check for supplementary action
            if ("Login".equals(getArguments().get("Action"))) {
                getArguments().remove("Action");
                showLoginDialog();
            }        	
        }
        // Records this section as the last major tab the user visited.
        ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
    }


    /**
     * Reloads the data on the corresponding tab. For example: when the orders tab is active,
     * this method will reload the corresponding list.
     */
    private void reloadCurrentTab() {
        // If selectedTab matches neither tab, nothing is reloaded.
        if (selectedTab == productTab) {
            switchToProductState();
        } else if (selectedTab == orderTab) {
            switchToOrderState();
        }
    }


    /**
     * Loads the list of orders for the current user.
     */
    private void loadOrders() {
        //hide hint
        ordersHintText.setVisibility(View.GONE);

        // The spinner is shown only on the order tab. Stored data may hide it again below before
        // any network result arrives.
        if(selectedTab == orderTab) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Empties the list before refilling it, so stored and newly loaded orders are not added on
        // top of an older list.
        ordersRVAdapter.clear();
        if (ordersRVAdapter != null) {
            ordersRVAdapter.notifyDataSetChanged();
        }
        try {
            // Stored credits are shown at once as a balance entry. Once anything is on screen the
            // spinner is hidden.
            Map<String, Integer> credits = ticketingManager.getUserCredits();
            if (credits.size() > 0) {
                addBalanceToList(new MentzTicketingCurrentBalance(credits));
                progressBar.setVisibility(View.GONE);
            }
            // Stored purchased tickets are listed immediately, without waiting for the network.
            List<MentzTicketingPurchasedTicket> purchasedTickets =
                    ticketingManager.getPurchasedTickets();
            addOrdersToList(purchasedTickets);
            if (purchasedTickets.size() > 0) {
                progressBar.setVisibility(View.GONE);
            }

            // Fetches fresh orders when the network is available or nothing is stored. Offline
            // with stored tickets, for example three of them, the stored list stays on screen and
            // the spinner is hidden.
            if(GlobalDataManager.getInstance().isNetworkAvailable() || purchasedTickets == null || purchasedTickets.size() == 0) {
                ticketingManager.loadOrderList();
            }
            else {
                progressBar.setVisibility(View.GONE);
            }
        }
        catch(IllegalArgumentException ex) {
            MDVLogger.w(LOG_TAG, "Error loading purchased tickets!", ex);
            progressBar.setVisibility(View.GONE);
            showInformationDialog(I18n.get("MentzTicketing.Error.LISTORDERS"));
        }

    }


    // Listeners
    private View.OnClickListener orderViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks from any view other than an order view are ignored.
            if (v instanceof MentzTicketingOrderView) {
                MentzTicketingOrderView view = (MentzTicketingOrderView) v;
                MentzTicketingPurchasedTicket order = view.getOrder();
                MDVLogger.d(LOG_TAG, "Order clicked: " + order.toString());

                MentzTicketingDetailFragment orderDetailFragment = new MentzTicketingDetailFragment(getAppFragmentController());
                Bundle args = new Bundle();
                // The clicked order is passed to the detail page as a serializable argument under
                // the key "Order".
                args.putSerializable("Order", order);
                orderDetailFragment.setArguments(args);
                Command cmd = new Command("SHOW_LOWER_PAGE");
                cmd.setParameter("PARAMETER_PAGE", orderDetailFragment);
                // The detail page goes on the back stack, so back returns to this list.
                cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                getAppFragmentController().onCommandTriggered(MentzTicketingFragment.this, cmd);
            }
        }
    };

    private View.OnClickListener productViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof MentzTicketingProductOverviewView) {
                MentzTicketingProductOverviewView view = (MentzTicketingProductOverviewView) v;
                MentzTicketingParentProduct product = view.getProduct();
                MentzTicketingProductFragment productFragment = new MentzTicketingProductFragment(getAppFragmentController());
                Bundle args = new Bundle();
                args.putSerializable("Product", product);
                productFragment.setArguments(args);
                // The product page is passed the product under "Product" and, unlike the order
                // detail page, is sent without the back-stack parameter.
                Command cmd = new Command("SHOW_LOWER_PAGE");
                cmd.setParameter("PARAMETER_PAGE", productFragment);
                getAppFragmentController().onCommandTriggered(MentzTicketingFragment.this, cmd);
            }
        }
    };

}
