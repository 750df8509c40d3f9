/*
 * Base for the screens of a ticket purchase that share one cart context and send the purchase to
 * the backend. The cart context fragment is stored in the arguments through the FragmentManager
 * and looked up again in onCreate, and the cart accessors read through it. executeBuyRequest runs
 * a PurchaseRequest on a task while a progress dialog shows. handleProductBuyInfo then picks the
 * next step from the answer: browser redirect, payment parameters, item issues on the summary,
 * updated product, missing customer data, or a finished sale. Steps needing user input are started
 * with this fragment as target and a request code, and onActivityResult reads back the request and
 * context saved by putBuyData and sends the purchase again.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.analytics.AnalyticsHelper;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.browser.BrowserSessionHelper;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.buyticket.payment.PaymentParameterFragment;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.retry.BuyRetryFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.fragment.webview.done.DoneUrlFragment;
import de.rendavia.mticket.storage.ticketlist.TicketListStore;
import de.rendavia.mticket.storage.purchase.TicketPersister;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.buy.BuyRequest;
import de.rendavia.mticket.model.buy.ProductBuyInfo;
import de.rendavia.mticket.model.cart.CartPriceRequest;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.customer.BalanceInfo;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.ShopReference;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.buy.PurchaseRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.ticketkauf.callback.AsyncCallbackHost.BuyCallback;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Map;

public abstract class BuyFlowFragment extends BaseFragment {

    private static final String TAG = BuyFlowFragment.class.getSimpleName();

    /**
     * Request codes for steps started by this fragment. Codes 24 to 27 are handled in
     * onActivityResult, and REQUEST_FIRST_SUB is the next value after them.
     */
    private static final int REQUEST_BROWSER_BUY = 24;
    private static final int REQUEST_BUY_CUSTOMER_DATA_MISSING = 25;
    private static final int REQUEST_PAYMENT_PARAMETER = 26;
    protected static final int REQUEST_BUY_BY_DONE_URL = 27;
    public static final int REQUEST_FIRST_SUB = 28;
    private static final String T_SALE_EVENT = "purchaseFinished";

    private static final String ARG_CONTEXT_FRAGMENT = BuyFlowFragment.class.getName() + ".CONTEXT_FRAGMENT";
    private static final String KEY_REQUEST_PENDING = BuyFlowFragment.class.getName() + ".REQUEST_PENDING";
    private static final String KEY_BUY_REQUEST_BODY = BuyFlowFragment.class.getName() + ".BUY_REQUEST_BODY";
    private static final String ARG_PAGE = ProductListFragment.class.getName() + ".PAGE";

    /**
     * Keys of the bundle built by putBuyData and read back by retryBuyRequest; both sides must use
     * the same keys.
     */
    private static final String EXTRA_BUY_BODY = BuyFlowFragment.class.getName() + ".BUY_BODY";
    private static final String EXTRA_BUY_CONTEXT = BuyFlowFragment.class.getName() + ".BUY_CONTEXT";

    private CartContextProvider mConFragment;
    private ProgressDialog mPurchaseDialog;
    /**
     * True between onResume and onPause. triggerPurchaseDialog only dismisses the dialog while
     * this is true, because onPause already dismisses it otherwise.
     */
    private boolean mResumed;
    /**
     * Body of the most recent purchase, kept so onSaveInstanceState can store it while the request
     * is still running.
     */
    private BuyRequest mBuyRequestBody;
    /**
     * Task of the most recent purchase; each executeBuyRequest call replaces it.
     */
    private AbstractRequestTask<ProductBuyInfo> mRequestHandler;

    /**
     * Empty constructor needed so the system can recreate the fragment; the context provider then
     * comes from the arguments set by the other constructor.
     */
    public BuyFlowFragment() {

    }

    /**
     * A null provider throws NullPointerException, and a provider whose getFragment returns
     * another object throws IllegalStateException. The provider is then stored in the arguments by
     * putFragment, as a reference the manager resolves again after recreation. The provider
     * fragment must already be attached, since its own getFragmentManager is used.
     */
    public BuyFlowFragment(final CartContextProvider conFrag) {
        if (conFrag == null) {
            throw new NullPointerException("conFrag == null");
        }

        final Bundle args = new Bundle();
        Fragment frag = conFrag.getFragment();
        if (frag != conFrag) {
            throw new IllegalStateException("frag != conFrag");
        }
        frag.getFragmentManager().putFragment(args, ARG_CONTEXT_FRAGMENT, frag);
        setArguments(args);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogCat.v(TAG, "onCreate() this=" + this);

        FragmentManager fragManager = getFragmentManager();

        Bundle args = getArguments();
        // Resolves the stored provider through this fragment's manager. If the resolved fragment
        // is not a provider itself, the provider of a parent BuyFlowFragment is taken instead;
        // otherwise mConFragment stays null.
        Fragment frag = fragManager.getFragment(args, ARG_CONTEXT_FRAGMENT);
        LogCat.v(TAG, "onCreate frag=" + frag);
        if (frag instanceof CartContextProvider) {
            mConFragment = (CartContextProvider) frag;
        } else {
            frag = frag.getParentFragment();
            if (frag != null && frag instanceof BuyFlowFragment) {
                mConFragment = ((BuyFlowFragment) frag).getConFragment();
            }
        }

        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for the cart
        // action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resends a purchase saved by onSaveInstanceState. Both the pending flag and the body must
        // be present, so a state saved while no request ran does nothing here.
        if (savedInstanceState != null) {
            boolean requestPending = savedInstanceState.getBoolean(KEY_REQUEST_PENDING, false);
            if (requestPending && savedInstanceState.containsKey(KEY_BUY_REQUEST_BODY)) {
                BuyRequest body = savedInstanceState.getParcelable(KEY_BUY_REQUEST_BODY);
                executeBuyRequest(getConFragment(), body);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilds the options menu only when a cart price request exists; getCartPriceRequestBody
        // returns null when no provider was found.
        if (getCartPriceRequestBody() != null) {
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
    }

    @Override
    public void onPause() {
        // Cleared first so a later triggerPurchaseDialog(false) does not touch the dialog while
        // paused; the dialog is dismissed here instead.
        mResumed = false;
        if (mPurchaseDialog != null && mPurchaseDialog.isShowing()) {
            mPurchaseDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // save pending requests
        if (mRequestHandler != null && mRequestHandler.isRunning()) {
            // The running request is cancelled and its body stored with the pending flag, so
            // onViewCreated can send the same body again once the view is recreated.
            mRequestHandler.cancel();

            outState.putBoolean(KEY_REQUEST_PENDING, true);
            outState.putParcelable(KEY_BUY_REQUEST_BODY, mBuyRequestBody);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem cartItem = menu.findItem(R.id.action_cart);
        if (null != cartItem) {
            getCartPriceRequestBody();
            BackendManager.getInstance();
            Backend.isCartEnabled();
            cartItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        // The cart action opens or returns to the summary through showSummaryFragment.
        if (item.getItemId() == R.id.action_cart) {
            showSummaryFragment();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // handle all activity requests begun by this fragment
        if (requestCode == REQUEST_BROWSER_BUY) {
            // For each handled code only RESULT_OK retries the purchase, and data must then be
            // non-null because it is read directly. The Bundle under EXTRA_EXTRAS is the one
            // putBuyData filled.
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getParcelableExtra(BaseFragment.EXTRA_EXTRAS);
                retryBuyRequest(extras);
            }
        } else if (requestCode == REQUEST_BUY_BY_DONE_URL) {
            // Runs for every result code, before RESULT_OK is checked.
            mActivity.removeDoneUri(data);
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getParcelableExtra(BaseFragment.EXTRA_EXTRAS);
                // A Bundle under RenteroActivity.EXTRA_DATA takes precedence over the EXTRA_EXTRAS
                // one when both exist.
                if (null != data.getBundleExtra(RenteroActivity.EXTRA_DATA)) {
                    extras = data.getBundleExtra(RenteroActivity.EXTRA_DATA);
                }
                retryBuyRequest(extras);
            }
        } else if (requestCode == REQUEST_BUY_CUSTOMER_DATA_MISSING || requestCode == REQUEST_PAYMENT_PARAMETER) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getParcelableExtra(BaseFragment.EXTRA_EXTRAS);
                retryBuyRequest(extras);
            }
        } else {
            // Codes not listed here go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void retryBuyRequest(final Bundle extras) {
        // Reads back the two entries written by putBuyData. The context fragment is resolved
        // through this fragment's manager and cast, so it must be a CartContextProvider.
        BuyRequest body = extras.getParcelable(EXTRA_BUY_BODY);

        Fragment frag = getFragmentManager().getFragment(extras, EXTRA_BUY_CONTEXT);
        executeBuyRequest((CartContextProvider) frag, body);
    }

    /**
     * Returns the {@link CartContextProvider} fragment
     */
    public CartContextProvider getConFragment() {
        return mConFragment;
    }

    public CartPriceRequest getCartPriceRequestBody() {
        // The only accessor that tolerates a missing provider, returning null; the ones below
        // dereference the provider directly and require it to be set.
        return getConFragment() != null ? getConFragment().getCartContext().getCartPriceRequestBody() : null;
    }

    public void setCartPriceRequestBody(final CartPriceRequest priceRequestBody) {
        getConFragment().getCartContext().setCartPriceRequestBody(priceRequestBody);
    }

    public CartPriceResponse getCartPriceResponse() {
        return getConFragment().getCartContext().getCartPriceResponse();
    }

    public void setCartPriceResponse(final CartPriceResponse priceResponse) {
        getConFragment().getCartContext().setCartPriceResponse(priceResponse);
    }

    public Payment getPayment() {
        return getConFragment().getCartContext().getPayment();
    }

    public void setPayment(final Payment payment) {
        getConFragment().getCartContext().setPayment(payment);
    }

    public MobileShopAuthType getCartAuthType() {
        return getConFragment().getCartContext().getAuthType();
    }

    public void setCartAuthType(final MobileShopAuthType authType) {
        getConFragment().getCartContext().setAuthType(authType);
    }

    public Map<ShopReference, Product> getProductCache() {
        return getConFragment().getCartContext().getProductCache();
    }

    public void clearCartData() {
        getConFragment().clear();
    }


    public void executeBuyRequest(final CartContextProvider conFragment,
                                  final BuyRequest buyRequest) {
        // Precondition: at least one ticket. An empty list throws IllegalArgumentException before
        // any state changes or any dialog is shown.
        if (buyRequest.getTickets().size() <= 0) {
            throw new IllegalArgumentException("Missing products in buy request");
        }

        // Stored before the task starts so onSaveInstanceState can save it while the request runs.
        mBuyRequestBody = buyRequest;

        // Shows the progress dialog, then onPreRequest locks navigation; the task's onReset undoes
        // both when it ends.
        triggerPurchaseDialog(true);

        onPreRequest();

        PurchaseRequest request = new PurchaseRequest(getActivity(), buyRequest);

        // PurchaseRequest prepares its authentication itself when executed (shouldPrepare).

        BuyCallback buyCallback = new BuyCallback() {
            @Override
            public void onUserAuthentificationWrong() {
                // For user/password logins the user is marked logged out and shown a 401 error
                // dialog, whose button opens a BuyRetryFragment with the same provider and
                // request. Wrong credentials under any other auth type are passed to the activity.
                if (LoginHelper.getAuthType(getActivity()) == MobileShopAuthType.USER_PASSWORD) {
                    LoginHelper.setLoggedIn(getActivity(), false);
                    AlertDialog.Builder dialog = DialogFactory.createErrorDialog(getActivity(), new HttpResponseStatus(401));
                    dialog.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            BuyRetryFragment buyRetryFragment = new BuyRetryFragment(conFragment, buyRequest);
                            startFragment(buyRetryFragment, null);
                        }
                    });
                    dialog.create().show();
                } else {
                    mActivity.onUserAuthentificationWrong();
                }
            }
        };
        // A success goes to handleProductBuyInfo, a cancel opens a BuyRetryFragment with the same
        // request, and onReset hides the dialog and unlocks navigation.
        mRequestHandler = new AbstractRequestTask<ProductBuyInfo>(getActivity(), buyCallback, mActivity) {
            @Override
            protected void onSuccess(final ProductBuyInfo result) {
                BuyFlowFragment.this.handleProductBuyInfo(conFragment, buyRequest, result);
            }

            @Override
            protected void onCancelled() {
                BuyRetryFragment buyRetryFragment = new BuyRetryFragment(conFragment, buyRequest);
                BuyFlowFragment.this.startFragment(buyRetryFragment, null);
            }

            @Override
            protected void onReset() {
                BuyFlowFragment.this.triggerPurchaseDialog(false);
                BuyFlowFragment.this.onPostRequest();
            }
        }.execute(request);
    }

    /**
     * Locks navigation while the request runs, and onPostRequest releases it; subclasses
     * overriding either take over that locking.
     */
    protected void onPreRequest() {
        getNavigationController().setLocked(true);
    }

    protected void onPostRequest() {
        getNavigationController().setLocked(false);
    }

    public void handleProductBuyInfo(final CartContextProvider conFragment,
                                     final BuyRequest buyRequest, final ProductBuyInfo result) {
        // Navigation and the progress dialog are released before any branch, so every following
        // step starts unlocked.
        getNavigationController().setLocked(false);

        triggerPurchaseDialog(false);

        // The pending login is kept only while the purchase continues in a browser; every other
        // answer ends it.
        if (!result.isBrowserRedirect()) {
            LoginHelper.setLoginPending(getActivity(), false);
        }

        // Branches are checked in order and only the first match runs, so a redirect wins over a
        // payment, a payment over issues, and so on. The final branch handles the receipt.
        if (result.isBrowserRedirect()) {
            BrowserData browserData = result.getBrowserData();
            handleBrowserData(browserData, buyRequest, conFragment);
        } else if (result.getPayment() != null) {
            addPayment(result.getPayment(), buyRequest);
        } else if (result.hasErrors() || result.hasWarnings() || result.hasNotices()) {
            // Errors, warnings and notices are merged in that order into one list for the summary.
            ArrayList<BuyItem> issues = new ArrayList<>();
            issues.addAll(result.getErrors());
            issues.addAll(result.getWarnings());
            issues.addAll(result.getNotices());

            SummaryFragment summaryFragment = mActivity.getEosFragmentManager().findSummaryFragment();
            // An existing summary gets the issues and is refreshed if visible, or brought back by
            // popping the back stack to it. Without one, a new summary is started with the issues.
            if (summaryFragment != null) {
                summaryFragment.updateSelections(issues);
                if (summaryFragment.isVisible()) {
                    summaryFragment.refreshFieldHandler();
                } else {
                    mActivity.getEosFragmentManager().popBackStackTo(SummaryFragment.TAG);
                }
            } else {
                LogCat.w(TAG, "handleProductBuyInfo: summary fragment not found to display errors");
                SummaryFragment newSummaryFragment = new SummaryFragment(conFragment);
                newSummaryFragment.updateSelections(issues);
                startFragment(newSummaryFragment, SummaryFragment.TAG);
            }
        } else if (result.hasProduct()) {
            ProductFragment productFragment = mActivity.getEosFragmentManager().findProductFragment();
            // The product is updated only when a ProductFragment is found; otherwise this answer
            // changes nothing on screen.
            if (productFragment != null) {
                mActivity.getEosFragmentManager().popBackStackTo(ProductFragment.TAG);
                productFragment.setProduct(result.getProduct());
            }

        } else if (result.isCustomerDataMissing()) {
            // The customer data screen reports back to this fragment with
            // REQUEST_BUY_CUSTOMER_DATA_MISSING. The buy data in its EXTRA_EXTRAS lets
            // onActivityResult resend the same purchase.
            BalanceInfo balanceInfo = new BalanceInfo(result.getBalanceData());
            ArrayList list = new ArrayList<>(result.getMissingCustomerData());
            CustomerDataFragment customerDataFragment = new CustomerDataFragment(list, balanceInfo);
            customerDataFragment.setTargetFragment(this, REQUEST_BUY_CUSTOMER_DATA_MISSING);
            Bundle args = new Bundle();
            putBuyData(conFragment, buyRequest, args);
            customerDataFragment.initArguments().putParcelable(EXTRA_EXTRAS, args);
            startFragment(customerDataFragment, null);
        } else {
            // A sale counts as finished only with a receipt marked successful. Anything else,
            // including no receipt at all, shows a generic error dialog built with status -1.
            if (result.getReceipt() != null && result.getReceipt().isSuccess()) {
                TrackerRegistry.getInstance().trackSaleEvent(T_SALE_EVENT, buyRequest.getPrice());
                // the purchase is complete!
                new TicketPersister(getActivity(), DatabaseProvider.getInstance(getActivity())).save(buyRequest);

                // Switch active tab to VALID tab

                if (null != result.getReceipt().getTicket()) {
                    // The valid tab is preselected only when the receipt contains a ticket.
                    TicketListTabId tab = TicketListTabId.VALID;
                    PrefsHelper.setInteger(getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, tab.toInt());
                }

                // The cart is cleared after the request was saved through TicketPersister. The
                // ticket list from the answer then replaces the stored list for the current
                // backend key before the list is shown.
                clearCartData();
                new TicketListStore(
                    getActivity(),
                    DatabaseProvider.getInstance(getActivity()),
                    BackendManager.getInstance().getBackendKey()).replaceList(result.getTickets());
                mActivity.getEosFragmentManager().showTicketList();

                RenteroLibraryFacade.notifyPurchaseFinished();
            } else {
                AlertDialog.Builder builder = DialogFactory.createErrorDialog(getActivity(), new HttpResponseStatus(-1));
                builder.show();
            }
        }
    }

    /**
     * Shows the {@link SummaryFragment}.
     */
    protected void showSummaryFragment() {
        // If this fragment was started from a summary, popping once returns to it. If a summary is
        // elsewhere on the back stack, it is popped to. Otherwise a new summary for the same
        // provider is added.
        if (getTargetFragment() instanceof SummaryFragment) {
            getEosFragmentManager().popBackStack();
        } else if (mActivity.getEosFragmentManager().findSummaryFragment() != null) {
            mActivity.getEosFragmentManager().popBackStackTo(SummaryFragment.TAG);
        } else {
            SummaryFragment fragment = new SummaryFragment(getConFragment());
            mActivity.getEosFragmentManager().addFragment(fragment, SummaryFragment.TAG);
        }
    }

    /**
     * Handle {@link BrowserData} redirect.
     *
     * @param browserData the redirect parameters
     * @param buyRequest the purchase request which was used to get this
     */
    public void handleBrowserData(final BrowserData browserData, final BuyRequest buyRequest,
                                  final CartContextProvider conFragment) {
        // Both branches hand on this bundle so that the return can resend the same purchase
        // through retryBuyRequest.
        Bundle args = new Bundle();
        putBuyData(conFragment, buyRequest, args);

        // Mode "browser" opens the URL in an external app through ACTION_VIEW; any other mode,
        // including null, shows the page in-app in a DoneUrlFragment.
        if ("browser".equals(browserData.getMode())) {
            if (browserData.getSessionUrl() != null) {
                getContext();
                browserData.getSessionUrl();
                BrowserSessionHelper.startSession();
            }

            Uri uri = buyRequest.getDoneUri();
            if (uri != null) {
                // Registers the return with the activity under REQUEST_BUY_BY_DONE_URL, the code
                // onActivityResult handles for it; without a done URI nothing is registered.
                mActivity.putBrowserData(uri, this, REQUEST_BUY_BY_DONE_URL, args);
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browserData.getUrl())));

            AnalyticsHelper.trackRedirect();
        } else {
            // The activity builds the redirect URL for REQUEST_BROWSER_BUY, while the
            // DoneUrlFragment itself reports with REQUEST_BUY_BY_DONE_URL; both codes lead to
            // retryBuyRequest.
            Uri doneUrl = mActivity.generateRedirectUrl(browserData, this, REQUEST_BROWSER_BUY, buyRequest);
            String payment = getString(R.string.headline_payment_list);

            DoneUrlFragment doneFragment = new DoneUrlFragment(doneUrl.toString(), browserData.getDoneUrl(), payment, true);
            doneFragment.initArguments().putParcelable(EXTRA_EXTRAS, args);
            doneFragment.setTargetFragment(this, REQUEST_BUY_BY_DONE_URL);
            mActivity.getEosFragmentManager().addFragment(doneFragment, DoneUrlFragment.TAG);
        }
    }

    /**
     * Shows the {@link PaymentParameterFragment} for an incomplete {@link Payment} that has
     * parameters, or an error dialog otherwise.
     *
     * @param payment the payment to add
     * @param buyRequest the current buy request to which the payment will be added
     */
    private void addPayment(final Payment payment, final BuyRequest buyRequest) {
        // A complete payment needs no further step, so nothing happens for it.
        if (!payment.isComplete()) {
            if (payment.hasParameters()) {
                showPaymentParameterFragment(payment, buyRequest);
            } else {
                String message = getString(R.string.error_unknown_error_occured);
                DialogFactory.createMessageDialog(getContext(), message).show();
            }
        }
    }

    private void showPaymentParameterFragment(final Payment payment, final BuyRequest buyRequest) {
        PaymentParameterFragment parameterFragment = new PaymentParameterFragment(getConFragment(),
                payment, true, buyRequest);
        // The body and the buy context, which retryBuyRequest reads back.
        Bundle args = new Bundle();
        putBuyData(getConFragment(), buyRequest, args);
        parameterFragment.initArguments().putParcelable(EXTRA_EXTRAS, args);
        // Reports back with REQUEST_PAYMENT_PARAMETER, which onActivityResult handles like missing
        // customer data.
        parameterFragment.setTargetFragment(this, REQUEST_PAYMENT_PARAMETER);
        getEosFragmentManager().addFragment(parameterFragment, PaymentParameterFragment.TAG);
    }

    private void putBuyData(final CartContextProvider conFragment,
                             final BuyRequest buyRequest, final Bundle args) {
        args.putParcelable(EXTRA_BUY_BODY, buyRequest);
        // Stores the provider by reference through this fragment's manager, so the provider must
        // be attached there to be found again in retryBuyRequest.
        getFragmentManager().putFragment(args, EXTRA_BUY_CONTEXT, conFragment.getFragment());
    }

    protected void triggerPurchaseDialog(final boolean show) {
        // Navigation is unlocked on every call, before either branch.
        getNavigationController().setLocked(false);

        // Showing replaces the stored dialog. Hiding happens only while resumed, since onPause has
        // already dismissed it otherwise.
        if (show) {
            String title = getResources().getString(R.string.dialog_progress_wait_title);
            String msg = getResources().getString(R.string.dialog_progress_wait_purchase);
            // show the purchase dialog
            mPurchaseDialog = ProgressDialog.show(getContext(), title, msg);
        } else if (mPurchaseDialog != null && mResumed) {
            mPurchaseDialog.dismiss();
        }
    }
}
