/*
 * Shows the checkout summary of a cart and buys it. The last price response is turned into one row
 * view per cart line, and those rows are wrapped in a FieldHandler that reads form values and
 * shows errors. Editing a product or voucher field re-prices the cart through a ConfirmRequest. On
 * success the response is stored, the rows are rebuilt, payment fields are refilled and request
 * tickets the server no longer lists are dropped. Form values are gathered into cartJson in onStop
 * and onSaveInstanceState and reapplied in onCreateView, so they survive view recreation.
 * Field-change callbacks that arrive while the rows are being rebuilt are ignored through the
 * updatingSummary flag.
 */
package de.rendavia.mticket.buyticket.summary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.android.libesp.MobileShopSession;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.BuyFlowFragment;
import de.rendavia.mticket.FileResultListener;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.payment.PaymentUrls;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.check.ClassAvailability;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.fragment.CheckoutHost;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.buy.BuyRequest;
import de.rendavia.mticket.model.cart.CartPriceData;
import de.rendavia.mticket.model.cart.CartPriceRequest;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.product.CartLine;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.cart.ConfirmRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldInfo;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.ItemFilter;
import de.rendavia.mticket.view.PasswordRuleView;
import de.rentero.mobile.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SummaryFragment extends BuyFlowFragment implements CheckoutHost, FileResultListener, FieldItemView.FieldChangeListener {
    /**
     * Key looked up after each rebuild to record in hasPaymentField whether the summary contains
     * the payment-method field.
     */
    private static final FieldInfo PAYMENT_METHOD_FIELD = new FieldInfo(0, "payment_method", "Pan");
    public static final String TAG = SummaryFragment.class.getSimpleName();
    /**
     * Bundle key for the collected form JSON, prefixed with the fully qualified class name.
     */
    private static final String JSON_FIELDS_KEY = SummaryFragment.class.getName() + ".jsonFields";

    private ScrollView scrollView;

    private FieldHandler fieldHandler;

    /**
     * Starts true, so field changes before the first completed rebuild are ignored.
     * updateSummaryView clears it only when a price response exists.
     */
    private boolean updatingSummary = true;

    private boolean hasPaymentField;

    private ProgressDialog progressDialog;

    /**
     * Form values collected in onStop or onSaveInstanceState, reapplied to the fresh rows in
     * onCreateView.
     */
    private JsonObject cartJson;

    /**
     * Set by updateSelections and cleared in onStop. refreshFieldHandler marks them as errors on
     * the next start.
     */
    private ArrayList<BuyItem> selections;

    /**
     * Last buy request sent, kept so onBuyRetry can resend it unchanged.
     */
    private BuyRequest buyRequest;

    /**
     * Row views in display order, handed to the FieldHandler built in updateSummaryView. Cleared
     * and refilled on every rebuild.
     */
    private ArrayList<PasswordRuleView> summaryItems = new ArrayList<PasswordRuleView>();

    /**
     * Price request in flight. onReset compares against it so a reset of an older task leaves
     * newer state alone.
     */
    private AbstractRequestTask<CartPriceResponse> priceRequestTask;

    public SummaryFragment() {
        super();
    }

    public SummaryFragment(CartContextProvider contextProvider) {
        super(contextProvider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Options menu
        setHasOptionsMenu(true);

        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_summary, container, false);

        // Restores from the bundle only when no in-memory copy exists, so values kept by onStop
        // take precedence over the saved state.
        if (savedInstanceState != null && cartJson == null) {
            // load cart json
            if (savedInstanceState.containsKey(JSON_FIELDS_KEY)) {
                String json = savedInstanceState.getString(JSON_FIELDS_KEY);
                cartJson = (JsonObject) new JsonParser().parse(json);
            }
        }

        // assign fields
        JsonObject cartJsonStore = cartJson;
        // The rebuild creates a new FieldHandler over brand-new views, which is why the values
        // captured just above are reapplied only afterwards.
        updateSummaryView();

        // fieldHandler is non-null only after a rebuild that had a price response, so without one
        // nothing is reapplied.
        if (cartJsonStore != null && fieldHandler != null && cartJson != null) {
            // reapply cached data
            fieldHandler.setValues(cartJsonStore);
        }

        // fill data
        fillPaymentFields(getPayment());
        // Shows the stored response's selection and empty-cart errors on the newly built rows.
        applyCartPriceResponse(getCartPriceResponse());

        return scrollView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // selections are cleared in onStop, so errors appear only for selections passed in since
        // the last stop.
        refreshFieldHandler();
        // Registered here, as onStop removes it, so onFileReady hears of the payment's logo.
        RenteroLibraryFacade.addResourceListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replays results that onActivityResult deferred because the fragment was not resumed.
        replayDeferredActivityResults();
    }

    @Override
    public void onStop() {
        RenteroLibraryFacade.removeResourceListener(this);
        // Dropping selections here keeps the next onStart from showing the same errors again.
        selections = null;

        // collect form data
        cartJson = collectFormData(true);

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Collected again because onSaveInstanceState can run before onStop. The true flag keeps
        // extra form fields, so every visible value is restored.
        cartJson = collectFormData(true);
        String cartJsonDataRaw = GsonProvider.getGson().toJson(cartJson);
        outState.putString(JSON_FIELDS_KEY, cartJsonDataRaw);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!this.isResumed()) { // should always be checked before any execution on onActivityResult()
            // Stored for onResume to replay once the fragment is resumed.
            deferActivityResult(requestCode, resultCode, data);
            return;
        }

        // Code 28 only logs when no field handler exists, and code 30 is consumed without action.
        // Every other code goes to the base class.
        if (requestCode == 28) {
            if (fieldHandler == null) {
                LogCat.e(TAG, "onActivityResult: cardio: fieldhandler == null");
            }

        } else if (requestCode == 30) {
            // nothing to handle here
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 29: {
                if (permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0])
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    getActivity();
                }

                break;
            }
            default: {
                break;
            }
        }

        // The base class receives every permission result, whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected boolean checkAuthChanged() {
        if (super.checkAuthChanged()) {
            return true;
        }

        if (LoginHelper.getAuthType(getContext()) != getCartAuthType()) {
            setPayment(null);
            sendCartPriceRequest();
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.summary, menu);
        // The cardio menu is merged into the same menu as the summary items.
        inflater.inflate(R.menu.cardio, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        BackendManager.getInstance();
        Backend.refresh();
        RenteroLibraryFacade.getProductListIntent();
        BackendManager.getInstance();
        Backend.resetCart();
        BackendManager.getInstance();
        Backend.clearProducts();

        // The add and clear items are always hidden here. The cardio item is hidden too whenever
        // it is present.
        menu.findItem(R.id.action_cart_add).setVisible(false);
        menu.findItem(R.id.action_cart_clear).setVisible(false);

        MenuItem itemCardio = menu.findItem(R.id.action_cardio);

        if (itemCardio != null) {
            ClassAvailability.isAvailable("io.card.payment.CardIOActivity");
            itemCardio.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        final int id = item.getItemId();
        BackendManager.getInstance();

        if (id == R.id.action_cart_add) {
            TrackerRegistry.getInstance().trackButtonEvent("summary.cartAdd");
            Intent productListIntent = RenteroLibraryFacade.getProductListIntent();

            // A product-list intent from the library is started as an activity carrying the
            // backend key. Without one, the cart is reset and the user returns to the product
            // list, popping back if the target fragment is one and otherwise pushing a new pager
            // marked with origin "direct".
            if (productListIntent != null) {
                startIntentSafely(productListIntent);
            } else {
                Backend.resetCart();
                Backend.clearProducts();

                if (getTargetFragment() instanceof ProductListFragment) {
                    getEosFragmentManager().popBackStack();
                } else {
                    ProductListPagerFragment newProductListFragment = new ProductListPagerFragment(getConFragment());
                    newProductListFragment.initArguments().putString("origin", "direct");
                    getEosFragmentManager().showFragment(newProductListFragment, ProductListPagerFragment.TAG);
                }
            }
        } else if (id == R.id.action_cart_clear) {
            TrackerRegistry.getInstance().trackButtonEvent("summary.cartClear");
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

            // Confirming wipes the request info, response errors, tickets and cart data on both
            // request and response, then re-prices the emptied cart. Cancel just closes the
            // dialog.
            ad.setTitle(R.string.dialog_cart_clear_title)
                    .setMessage(R.string.dialog_cart_clear)
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getCartPriceRequestBody().setRequestInfo(null);
                            getCartPriceResponse().clearErrors();
                            getCartPriceRequestBody().getCart().getTickets().clear();
                            getCartPriceRequestBody().getCart().clearData();
                            getCartPriceResponse().getCart().clearData();

                            sendCartPriceRequest();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null);

            ad.create()
                    .show();
        } else if (id != R.id.action_cardio) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onFileReady(Resource resource, File file) {
        // Only the resource whose identifier equals the current payment's id refills the fields.
        // With no payment selected, every resource is ignored.
        if (getPayment() == null || !resource.getIdentifier().equals(getPayment().getId())) {
            // resource not our current payment
            return;
        }

        fillPaymentFields(getPayment());
    }

    @Override
    public final void onError() {
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public void setPayment(Payment payment) {
        // The base stores the payment first, so fillPaymentFields and later getPayment calls see
        // the new value.
        super.setPayment(payment);
        fillPaymentFields(payment);
    }

    /**
     * Both steps need a field handler. First the payment is serialized under
     * payment_method.payment_choice and pushed through setValues. Then PaymentUrls fills a
     * key-to-URL map, and each entry (k, v) is written to the field looked up as FieldInfo(0,
     * "payment_method", k). Keys with no matching field are logged and skipped.
     */
    private void fillPaymentFields(Payment payment) {
        if (fieldHandler != null) {
            // broadcast payment to "payment_method.payment_choice"
            JsonObject cartJsonDummy = new JsonObject();
            JsonObject cartPaymentMethodDummy = new JsonObject();
            cartPaymentMethodDummy.add("payment_choice", GsonProvider.getGson().toJsonTree(payment));
            cartJsonDummy.add("payment_method", cartPaymentMethodDummy);
            fieldHandler.setValues(cartJsonDummy);
        }

        if (fieldHandler != null) {
            Map<String, String> urlMap = new HashMap<>();
            PaymentUrls.addPaymentUrls(mActivity, payment, urlMap);

            for (Map.Entry<String, String> urlEntry : urlMap.entrySet()) {
                FieldInfo fi = new FieldInfo(0, "payment_method", urlEntry.getKey());
                FieldItemView fieldItem = fieldHandler.getFieldItem(fi);

                if (fieldItem != null) {
                    fieldItem.getFieldView()
                             .setValue(urlEntry.getValue());
                } else {
                    LogCat.e(TAG, "fillHiddenPaymentFields  field=" + urlEntry.getKey() + " not found");
                }
            }
        }
    }

    /**
     * Raises updatingSummary before touching views. With no price response the area is left empty,
     * the previous fieldHandler stays in place and the flag stays true, so field changes remain
     * ignored.
     */
    private void updateSummaryView() {
        updatingSummary = true;

        // update view
        LinearLayout inflationArea = (LinearLayout) scrollView.findViewById(R.id.rentero_summary_inflation_area);
        inflationArea.removeAllViews();
        summaryItems.clear();

        CartPriceResponse cartPriceResponse = getCartPriceResponse();

        if (cartPriceResponse != null) {
            List<CartLine> cartLines = cartPriceResponse.getCart().getLineContainer().getLines();
            Payment payment = getPayment();

            // Choice items are inserted right after each line carrying a payment_choice attribute.
            // Example: lines [A, P, B] with P marked and choice items [c1, c2] become [A, P, c1,
            // c2, B].
            if (payment != null && payment.requiresChoice()) {
                List<CartLine> newList = new ArrayList<CartLine>(cartLines.size() + payment.getChoiceItems().size());

                for (CartLine cartLine : cartLines) {
                    newList.add(cartLine);

                    if (cartLine.getAttribute("payment_choice") != null) {
                        newList.addAll(payment.getChoiceItems());
                    }
                }

                cartLines = newList;
            }

            // The payment's filter is applied after the choice items are inserted, so it can
            // remove them too.
            List<CartLine> filteredCartLines =
                    getPayment() != null ?
                            ItemFilter.filter(cartLines, getPayment().getFilter()) :
                            cartLines;

            for (CartLine cartLine : filteredCartLines) {
                PasswordRuleView view = new PasswordRuleView(getActivity(), cartLine, this, false);

                summaryItems.add(view);
                inflationArea.addView(view);
            }

            // A new handler replaces the old one over the fresh rows. The flag is then cleared,
            // payment-field presence recorded and the menu invalidated so onPrepareOptionsMenu
            // runs again.
            fieldHandler = new FieldHandler(getActivity(), summaryItems, this);
            updatingSummary = false;
            hasPaymentField = fieldHandler.getFieldItem(PAYMENT_METHOD_FIELD) != null;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void setupNavigation() {
        // Back stays disabled on this screen. The action button's label and tracking name are
        // chosen below.
        getNavigationController().reset();
        getNavigationController().setBackEnabled(false);
        BackendManager.getInstance();
        Backend.refresh();

        final String headline = getString(R.string.headline_summary);
        getNavigationController().setTitle(headline);

        String buttonText;
        final String trackingName;
        Payment payment = getPayment();

        // A logged-in user/password session always gets the confirm label and "summary.confirm".
        // Fingerprint auth starts only when the permission is granted and the preference, which
        // defaults to true, is set.
        if (LoginHelper.getAuthType(getActivity()) == MobileShopAuthType.USER_PASSWORD && LoginHelper.isLoggedIn(getActivity())) {
            boolean fingerprintReq = MobileShopPrefs.getBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);

            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                FingerprintManagerCompat.from(getActivity());

                if (fingerprintReq) {
                    BackendManager.getInstance();
                    Backend.startFingerprintAuth();
                }

                buttonText = getString(R.string.rentero_btn_summary_confirm);
                trackingName = "summary.confirm";
            } else {
                buttonText = getString(R.string.rentero_btn_summary_confirm);
                trackingName = "summary.confirm";
            }

        } else if (payment != null && payment.requiresProceed()) {
            buttonText = getString(R.string.button_proceed_payment);
            trackingName = "summary.buy";
        } else {
            buttonText = getString(R.string.button_buy);
            trackingName = "summary.buy";
        }

        getNavigationController().setActionButton(buttonText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerRegistry.getInstance().trackButtonEvent(trackingName);

                // With no handler the tap does nothing. With form errors it scrolls to the first
                // error instead of buying.
                if (fieldHandler != null) {
                    if (!fieldHandler.hasErrors(true)) {
                        // Tapping "confirm" is the customer's confirmation that PurchaseRequest
                        // asks of a user/password login.
                        if ("summary.confirm".equals(trackingName)) {
                            MobileShopPrefs.setBoolean(getContext(), MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, true);
                        }
                        // Form fields without extras make the body. The cart comes from the
                        // request body, while request and cart info come from the last price
                        // response.
                        BuyRequest buyRequest = buildBuyRequest();
                        buyRequest.setCart(getCartPriceRequestBody().getCart());
                        buyRequest.setRequestInfo(getCartPriceResponse().getRequestInfo());
                        buyRequest.setCartInfo(getCartPriceResponse().getCart()
                                                              .getCartInfo());
                        // Stored before execution so onBuyRetry can send the same request again.
                        SummaryFragment.this.buyRequest = buyRequest;
                        executeBuyRequest(getConFragment(), buyRequest);
                    } else {
                        UiUtils.scrollToFirstErrorField(fieldHandler, scrollView);
                    }
                }
            }
        });
        // The button's enabled state is set right away from the current cart and payment.
        updateNavigationButton();
    }

    private void updateNavigationButton() {
        CartPriceRequest cartPriceRequestBody = getCartPriceRequestBody();
        CartPriceResponse cartPriceResponse   = getCartPriceResponse();

        Payment payment = getPayment();
        boolean payOk = payment != null;

        // Enabled only when request and response exist, the response has no errors, its cart has
        // no pending selections and a non-empty line container, and a payment is chosen. Any
        // missing piece disables the button.
        boolean ok = cartPriceRequestBody != null
                && cartPriceResponse != null
                && !cartPriceResponse.hasErrors()
                && cartPriceResponse.getCart() != null
                && !cartPriceResponse.getCart().hasSelections()
                && cartPriceResponse.getCart().getLineContainer() != null
                && !cartPriceResponse.getCart().getLineContainer().isEmpty()
                && payOk;

        if (ok) {
            setNavigationButtonEnabled(true);
        } else {
            setNavigationButtonEnabled(false);
        }
    }

    /**
     * @param cartDataExtra - include form fields not used for buy request cartData
     * @return json data from view fields
     */
    private JsonObject collectFormData(boolean cartDataExtra) {
        // Returns an empty object when no field handler exists yet.
        JsonObject cartJsonStore = new JsonObject();

        if (fieldHandler != null) {
            fieldHandler.writeValues(cartJsonStore, cartDataExtra, false);
        }

        return cartJsonStore;
    }

    private BuyRequest buildBuyRequest() {
        JsonObject cartJsonStore = collectFormData(false);
        // Gson maps the form JSON onto BuyRequest, so field names written by the handler must
        // match BuyRequest's JSON names. Extra fields are excluded.
        BuyRequest buyRequest = GsonProvider.getGson().fromJson(cartJsonStore, BuyRequest.class);

        return buyRequest;
    }

    @Override
    public final void onFieldChanged(FieldItemView field) {
        // Changes that arrive during a rebuild are ignored.
        if (updatingSummary) {
            return;
        }

        String category = field.getInfo().getCategory();
        String kind = field.getInfo().getKind();

        // Re-prices for any product or voucher field, and for a fixed field only when its kind is
        // voucher. All other fields are ignored.
        if ("product".equals(category) || "voucher".equals(category)) {
            sendCartPriceRequest();
        } else if ("fixed".equals(category)) {
            if ("voucher".equals(kind)) {
                sendCartPriceRequest();
            }
        }
    }

    private void sendCartPriceRequest() {
        final CartPriceRequest request = getCartPriceRequestBody();
        final CartPriceResponse response = getCartPriceResponse();

        // Both objects must exist before re-pricing, otherwise an IllegalStateException is thrown.
        if (request == null) {
            throw new IllegalStateException("request == null");
        } else if (response == null) {
            throw new IllegalStateException("response == null");
        }

        // The dialog is created once and reused. It is not cancelable, so it stays until onSuccess
        // or onReset dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.dialog_progress_wait_title);
            progressDialog.setMessage(getString(R.string.dialog_cart_udpate));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        BuyRequest buyRequestData = buildBuyRequest();

        // Tickets from the form replace the request's tickets only when the form produced
        // parameters. Otherwise the existing tickets are sent as they are.
        if (buyRequestData.hasParameters()) {
            request.getCart().setTickets(buyRequestData.getTickets());
        }

        // The last response's request info is carried over. mode is 2 for anonymous sessions and 1
        // for all others.
        request.setRequestInfo(response.getRequestInfo());
        int mode = MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.ANONYMOUS ? 2 : 1;
        ConfirmRequest r = new ConfirmRequest(getActivity(), request, mode);
        // The task is assigned before execute runs, so onReset can recognise it as the current
        // one.
        priceRequestTask = new AbstractRequestTask<CartPriceResponse>(getActivity(), mActivity, mActivity) {
            @Override
            protected final void onSuccess(CartPriceResponse response) {
                setCartPriceResponse(response);
                CartPriceResponse cartPriceResponse = response;
                // Records the auth type this response was priced under, which checkAuthChanged
                // compares against.
                setCartAuthType(LoginHelper.getAuthType(getContext()));

                updateSummaryView();
                fillPaymentFields(getPayment());

                CartPriceData data = getCartPriceResponse().getCart();

                if (data != null) {
                    // update price info
                    getCartPriceRequestBody().getCart().setPriceInfo(data.getPriceInfo());

                    // remove tickets missing from the response
                    Iterator<TicketParameters> oldTickets = getCartPriceRequestBody().getCart().getTickets().iterator();

                    while (oldTickets.hasNext()) {
                        TicketParameters oldTicket = oldTickets.next();
                        boolean removeTicket = true;

                        for (TicketParameters newTicket : data.getTickets()) {
                            if (oldTicket.getGuid().equals(newTicket.getGuid())) {
                                removeTicket = false;
                            }
                        }

                        if (removeTicket) {
                            oldTickets.remove();
                        }
                    }
                }

                // Applied after the rebuild so its errors land on the new rows.
                applyCartPriceResponse(cartPriceResponse);
                updateNavigationButton();

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected final void onReset() {
                // Only the current task clears state: it dismisses the dialog, leaves the screen
                // when the user is no longer logged in and refreshes the button. The base reset
                // always runs.
                if (priceRequestTask == this) {
                    priceRequestTask = null;

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (!LoginHelper.isLoggedIn(getContext2())) {
                        getEosFragmentManager().popBackStack();
                    }

                    updateNavigationButton();
                }

                super.onReset();
            }
        }.execute(r);
    }

    public final void updateSelections(ArrayList<BuyItem> selections) {
        // The button is enabled right away. The errors for these selections appear on the next
        // onStart through refreshFieldHandler.
        setNavigationButtonEnabled(true);

        this.selections = selections;
    }

    public final void refreshFieldHandler() {
        if (this.selections != null && this.fieldHandler != null) {
            this.fieldHandler.showErrors(this.selections);
            UiUtils.scrollToFirstErrorField(this.fieldHandler, this.scrollView);
        }
    }

    private void setNavigationButtonEnabled(boolean enabled) {
        // Does nothing while no navigation controller is available.
        if (getNavigationController() != null) {
            getNavigationController().setActionEnabled(enabled);
        }
    }

    private void applyCartPriceResponse(CartPriceResponse cartPriceResponse) {
        if (cartPriceResponse != null) {
            CartPriceData cartPriceData = cartPriceResponse.getCart();

            if (cartPriceData != null && fieldHandler != null) {
                // Pending selections are marked as errors. An empty line container marks its items
                // as errors too.
                if (cartPriceData.hasSelections()) {
                    fieldHandler.showErrors(cartPriceData.getSelections());
                }

                if (cartPriceData.getLineContainer().isEmpty()) {
                    fieldHandler.showErrors(cartPriceData.getLineContainer().getItems());
                }
            }
        }
    }

    private boolean startIntentSafely(Intent intent) {
        if (intent != null) {
            // Works on a copy, so the caller's intent does not get the backend extra.
            Intent backupIntent = new Intent(intent);
            backupIntent.putExtra("de.rendavia.mticket.RenteroLibrary.BACKEND", BackendManager.getInstance().getBackendKey());

            try {
                startActivity(backupIntent);

                // Returns true once the activity starts. A null intent, or no activity to handle
                // it, which is logged, returns false.
                return true;
            } catch (ActivityNotFoundException e) {
                LogCat.stackTrace(TAG, e);
            }
        }

        return false;
    }

    @Override
    public final void onPurchaseCancelled() {
        // Re-enables the action button while keeping back disabled, then hides the purchase
        // dialog.
        getNavigationController().setActionEnabled(true);
        getNavigationController().setBackEnabled(false);
        triggerPurchaseDialog(false);
    }

    @Override
    public final void onRequestError(HttpResponseStatus status) {
        // HTTP errors go to the activity's error handling.
        mActivity.onErrorOccured(status);
    }

    @Override
    public final void onBuyRetry() {
        // Resends the request stored when the action button last built one.
        executeBuyRequest(getConFragment(), buyRequest);
    }

    @Override
    public final void onCartCleared() {
        // Reports the interruption before clearing cart data and emptying the whole back stack.
        RenteroLibraryFacade.notifyPurchaseInterrupted();
        clearCartData();
        mActivity.getEosFragmentManager().clearBackStack();
    }
}
