/*
 * Shows the input fields of one payment method, built from the payment's field lines, and submits
 * them either through the parent's addPayment or as a raw POST of the payment's HTML form. The
 * constructor puts the payment, the purchase flag and an optional buy request into the arguments,
 * and onCreate reads them back. Field values outlive a rebuilt view or a recreated instance
 * through savedValues, which onCreateView loads into the FieldHandler under the payment_method
 * key. Added, removed and default-set results go through deliverPaymentResult before the fragment
 * pops itself, and tearing down the view also delivers a cancel result. The HTML form path
 * continues in HtmlFormSubmitTask and PaymentAddRequest.
 */
package de.rendavia.mticket.buyticket.payment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.FileResultListener;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.check.ClassAvailability;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.buy.BuyRequest;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentAddBody;
import de.rendavia.mticket.model.payment.PaymentAddResponse;
import de.rendavia.mticket.model.payment.PaymentDefaultSet;
import de.rendavia.mticket.model.payment.PaymentList;
import de.rendavia.mticket.model.payment.PaymentQuery;
import de.rendavia.mticket.model.payment.PaymentRemoveResult;
import de.rendavia.mticket.model.product.CartLine;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.request.RawPostRequest;
import de.rendavia.mticket.request.payment.TicketValidateRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldInfo;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.PasswordRuleView;
import de.rentero.mobile.android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment, Zahlungsdaten einzugeben.
 */
public class PaymentParameterFragment extends AbstractPaymentFragment implements OnClickListener, FileResultListener {

    public static final String TAG = PaymentParameterFragment.class.getSimpleName();

    public static final String EXTRA_PAYMENT = PaymentParameterFragment.class.getName() + ".PAYMENT";

    public static final String EXTRA_IN_BUY = PaymentParameterFragment.class.getName() + ".IN_BUY";

    public static final String EXTRA_REQUEST = PaymentParameterFragment.class.getName() + ".REQUEST";

    /**
     * Key for the field values kept in onSaveInstanceState.
     */
    private static final String EXTRA_VALUES = PaymentParameterFragment.class.getName() + ".VALUES";

    /**
     * Used only to ask the FieldHandler whether the form holds a matching field; the answer sets
     * hasPanField.
     */
    private static final FieldInfo PAN_METHOD_FIELD = new FieldInfo(0, "payment_method",
            "Pan");

    private View rootView;

    /**
     * Created in onCreateView; collectValues and the submit click check it for null.
     */
    FieldHandler fieldHandler;

    /**
     * True when opened during a purchase: the action button reads buy instead of save, no added
     * dialog is shown, and a redirect keeps the buy request.
     */
    boolean inBuy;

    Payment payment;

    /**
     * May be null; PaymentAddRequest skips its purchase redirect when it is.
     */
    BuyRequest buyRequest;

    private boolean hasPanField; // Flag fuer CardIO

    private ArrayList<BuyItem> fieldValues;

    /**
     * Field values kept from a torn-down view or a saved instance; the next onCreateView applies
     * them and clears the field.
     */
    private HashMap<String, String> savedValues;

    /**
     * Methode erzeugt eine neue Instanz des Fragments.
     *
     * @param context     Fragment-Kontext
     * @param payment     Zahlungsdatenobjekt.
     * @param inBuy       Angabe der Aufrufstelle.
     * @param buyRequest, Buy-Request Objekt, falls Kauf bereits getaetigt wurde.
     */
    public PaymentParameterFragment(CartContextProvider context, Payment payment, boolean inBuy, BuyRequest buyRequest) {
        super(context);

        // Fails at construction, since onCreateView, the menu and the submit path all dereference
        // the payment without checks.
        if (payment == null) {
            throw new NullPointerException("payment == null");
        }

        // Kept in the arguments so a fragment rebuilt through the empty constructor still gets its
        // payment, flag and buy request.
        initArguments().putParcelable(EXTRA_PAYMENT, payment);
        initArguments().putBoolean(EXTRA_IN_BUY, inBuy);
        initArguments().putParcelable(EXTRA_REQUEST, buyRequest);
    }

    /**
     * Leerer Constructor.
     */
    public PaymentParameterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read again on every creation, since the constructor that filled the arguments runs only
        // once.
        payment = getArguments().getParcelable(EXTRA_PAYMENT);
        inBuy = getArguments().getBoolean(EXTRA_IN_BUY);
        buyRequest = getArguments().getParcelable(EXTRA_REQUEST);

        super.onCreate(savedInstanceState);

        // Only a recreated instance brings saved values here; a view rebuilt without recreation
        // keeps those stored in onDestroyView.
        if (savedInstanceState != null) {
            // noinspection unchecked
            savedValues = (HashMap<String, String>) savedInstanceState.getSerializable(EXTRA_VALUES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_paymentparameter, container, false);

        // Einzelne Felder erzeugen und ins LinearLayout einhaengen.
        RenteroLibraryFacade.addResourceListener(this);
        // Must follow the inflation above, because refreshHeadline finds its views in rootView.
        refreshHeadline();

        ArrayList<PasswordRuleView> items = new ArrayList<>();
        ViewGroup area = (ViewGroup) rootView.findViewById(R.id.rentero_payment_parameter_inflation_area);

        // One view per field line of the payment; for a fixed payment, items marked hidden are set
        // to GONE but still go into the handler.
        for (CartLine field : payment.getFields()) {
            PasswordRuleView v = new PasswordRuleView(getActivity(), field, this, false);
            if (payment.isFixed()) {
                for (FieldItemView fv : v.getFieldItems()) {
                    if (fv.getInfo().isHidden()) {
                        fv.setVisibility(View.GONE);
                    }
                }
            }
            items.add(v);
            area.addView(v);
        }

        fieldHandler = new FieldHandler(getActivity(), items);
        hasPanField = (fieldHandler.getFieldItem(PAN_METHOD_FIELD) != null);

        ClassAvailability.isAvailable("io.card.payment.CardIOActivity");

        // Gespeicherte Feldwerte wiederherstellen.
        if (savedValues != null) {
            // Saved values are a flat name-to-value map, so they are wrapped back under
            // payment_method, the group that collectValues unwrapped; for example {holder: A}
            // becomes {payment_method: {holder: A}}.
            JsonObject subObject = GsonProvider.getGson().toJsonTree(savedValues).getAsJsonObject();
            JsonObject rootObject = new JsonObject();
            rootObject.add("payment_method", subObject);

            fieldHandler.setValues(rootObject);

            // Cleared so the same saved values are applied only once.
            savedValues = null;
        }

        if (fieldValues != null && fieldHandler != null) {
            fieldHandler.showErrors(fieldValues);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counterpart of deferActivityResult in onActivityResult, run once the fragment is
        // resumed.
        replayDeferredActivityResults();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves all fields (true), while the submit click collects with false.
        outState.putSerializable(EXTRA_VALUES, collectValues(true));
    }

    @Override
    public void onDestroyView() {
        // Kept in the field so a view rebuilt from the back stack gets the user's input back.
        savedValues = collectValues(true);

        RenteroLibraryFacade.removeResourceListener(this);

        // Each view teardown reports a cancel result with no payment list.
        deliverPaymentResult(Activity.RESULT_CANCELED, "de.rentero.mobile.android.payment.none", null);
        rootView = null; // Renew layout on return
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While not resumed, every result is deferred, but a scan cancelled with no data is
        // tracked right away.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            if (requestCode == 29 /* REQUEST_SCAN */ && resultCode == Activity.RESULT_CANCELED && data == null) {
                // Scan abgebrochen, daher Tracking.
                TrackerRegistry.getInstance().trackButtonEvent("payment.scan.cancel");
            }
        } else {
            // Request code 29 is the scan, tracked only when not cancelled; code 31 is consumed
            // here without action; any other code goes to the parent.
            if (requestCode == 29) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    TrackerRegistry.getInstance().trackButtonEvent("payment.scan.success");
                }
            } else if (requestCode != 31) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 30: // Kamera-Berechtigung
                if (permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0])
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    getActivity();
                }
                break;
        }

        // Every request code, 30 included, is still passed to the parent.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.paymentparameter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The set-default item is always hidden when the menu is prepared.
        MenuItem searchItem = menu.findItem(R.id.action_set_default);
        if (searchItem != null) {
            BackendManager.getInstance();
            Backend.prepare();
            searchItem.setVisible(false);
        }

        searchItem = menu.findItem(R.id.action_delete);
        if (searchItem != null) {
            // Delete is offered only for a payment that is both fixed and removable.
            if (payment.isFixed() && payment.isRemovable()) {
                searchItem.setVisible(true);
            } else {
                searchItem.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_set_default) {
            setDefaultPayment(payment);
        } else if (id == R.id.action_delete) {
            removePayment(payment);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onFileReady(Resource resource, File file) {
        // Only the resource matching this payment's logo key redraws the headline; other downloads
        // are ignored.
        if (resource.getIdentifier().equals(payment.getLogoKey())) {
            refreshHeadline();
        }
    }

    @Override
    public final void onError() {
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setLoading(false);

        getNavigationController().setTitle(getActivity().getString(R.string.headline_payment_parameter));
        // Only a payment that is not fixed gets an action button; for a fixed one all actions are
        // hidden.
        if (!payment.isFixed()) {
            getNavigationController().hideActions();
            getNavigationController().setActionEnabled(true);

            // Button-Text abhaengig vom Kontext
            String buttonText = getString(R.string.button_save);
            if (inBuy) {
                buttonText = getString(R.string.button_buy);
            }
            getNavigationController().setActionButton(buttonText,
                    new OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            if (fieldHandler == null) {
                                LogCat.e(TAG, "addPayment: fieldHandler is null");
                            } else if (!fieldHandler.hasErrors(true)) {
                                // Disabled until a request ends; hideProgressDialog turns it back
                                // on.
                                getNavigationController().setActionEnabled(false);
                                HashMap<String, String> values = collectValues(false);

                                if (payment.isHtmlForm()) {
                                    String contentType = payment.getForm().getEncoding();
                                    showProgressDialog(R.string.dialog_progress_wait_payment_add);
                                    getNavigationController().setLoading(true);

                                    // Eigentlicher Call
                                    URL url = null;
                                    try {
                                        url = new URL(payment.getForm().getUrl());
                                    } catch (MalformedURLException e) {
                                        LogCat.e(TAG, "executeHtmlFormRequest: " + e.getMessage());
                                    }
                                    String postData = "";
                                    // Only url-encoded forms get a body; any other encoding is
                                    // logged and posted with an empty body, still under its
                                    // declared content type.
                                    if ("application/x-www-form-urlencoded".equals(contentType)) {
                                        postData = UriHelper.buildQueryString(values);
                                    } else {
                                        LogCat.w(TAG, "executeHtmlFormRequest: Unknown encoding " + contentType);
                                    }

                                    RawPostRequest request = new RawPostRequest(getContext(), url, postData,
                                            contentType);
                                    // The reply is handled in HtmlFormSubmitTask, where only a 301
                                    // or 302 leads on.
                                    HtmlFormSubmitTask task = new HtmlFormSubmitTask(PaymentParameterFragment.this,
                                            getContext());
                                    task.execute(request);
                                } else {
                                    // PaymentParameterFragment.super is needed because this runs
                                    // inside the anonymous listener; the body carries the payment
                                    // id and the collected values.
                                    PaymentParameterFragment.super.addPayment(
                                            new PaymentAddBody(payment.getId(), values));
                                }
                            }
                        }
                    });
        } else {
            getNavigationController().hideActions();
        }
    }

    /**
     * Fuehrt nach einem Redirect den Query-Request fuer das Payment aus.
     */
    void submitPaymentQuery(URL url) {
        getNavigationController().setLoading(true);
        showProgressDialog(R.string.dialog_progress_wait_payment_add);

        // Query herauslesen.
        String query = url.getQuery();

        // Erzeuge PaymentQuery Request.
        PaymentQuery paymentQuery = new PaymentQuery(payment.getId(), query);

        // For example, a Location of /return?status=ok&ref=7 gives the query status=ok&ref=7, sent
        // with the payment id.
        TicketValidateRequest request = new TicketValidateRequest(getContext(), paymentQuery);
        // PaymentAddRequest handles the reply, with mActivity serving as both its buy callback and
        // its result callback.
        executeRequest(
                new PaymentAddRequest(this, getActivity(), mActivity, mActivity),
                request);
    }


    @Override
    public final boolean handleAddResponse(PaymentAddBody body, PaymentAddResponse response) {
        // A null reply returns false; field errors are shown and also return false, so the
        // fragment stays open for correction.
        if (response != null) {
            if (response.hasFieldErrors()) {
                fieldHandler.showErrors(response.getFieldErrors());
            } else {
                // The result is delivered and the fragment popped only when the parent reports the
                // reply as handled.
                boolean handled = super.handleAddResponse(body, response);
                if (handled) {
                    deliverPaymentResult(Activity.RESULT_OK, "de.rentero.mobile.android.payment.added",
                            response);
                    getEosFragmentManager().popBackStack();
                }
                return handled;
            }
        }

        return false;
    }


    @Override
    protected final void hideProgressDialog() {
        super.hideProgressDialog();
        // Re-enables the action button the submit click disabled; the onReset of both request
        // tasks calls this.
        getNavigationController().setActionEnabled(true);
    }

    @Override
    public final void showRemovedDialog(PaymentRemoveResult result) {
        super.showRemovedDialog(result);

        // After the parent's dialog, the outcome goes to the caller with its own action, and the
        // fragment leaves the back stack.
        deliverPaymentResult(Activity.RESULT_OK, "de.rentero.mobile.android.payment.removed", result);
        getEosFragmentManager().popBackStack();
    }

    @Override
    public final void showSetDefaultDialog(PaymentDefaultSet result) {
        super.showSetDefaultDialog(result);

        deliverPaymentResult(Activity.RESULT_OK, "de.rentero.mobile.android.payment.setdefault", result);

        getEosFragmentManager().popBackStack();
    }

    /**
     * The action names the outcome; the list is attached under payment.list only when it is not
     * null, so a cancel carries no extra.
     */
    final void deliverPaymentResult(int resultCode, String action, PaymentList result) {
        Intent data = new Intent();
        data.setAction(action);
        if (result != null) {
            data.putExtra("payment.list", result);
        }

        deliverResult(resultCode, data);
    }

    /**
     * Needs rootView; it runs from onCreateView after inflation and from onFileReady while the
     * listener is registered.
     */
    private void refreshHeadline() {
        Drawable logoDrawable = null;
        PaymentLogoView logo = (PaymentLogoView) rootView.findViewById(R.id.rentero_payment_headline_logo);
        TextView name = (TextView) rootView.findViewById(R.id.rentero_payment_headline_name);
        TextView hint = (TextView) rootView.findViewById(R.id.rentero_payment_headline_hint);

        if (payment != null) {
            if (logo != null) {
                FragmentActivity activity = getActivity();
                String logoKey = payment.getLogoKey();
                if (logoKey != null) {
                    // A missing logo key, a missing stream or a failed decode leaves logoDrawable
                    // null, which falls back to the unknown-payment logo.
                    InputStream stream = RenteroLibraryFacade.openResourceStream(activity, logoKey);
                    if (stream != null) {
                        try {
                            logoDrawable = Drawable.createFromStream(stream, null);
                        } finally {
                            // Closing in finally releases the stream even when decoding throws; a
                            // close failure is only logged.
                            try {
                                stream.close();
                            } catch (IOException e) {
                                LogCat.w(TAG, "refreshHeadline: " + e.getMessage());
                            }
                        }
                    }
                }
                if (logoDrawable != null) {
                    logo.setLogoDrawable(logoDrawable);
                } else {
                    logo.setLogoResource(R.drawable.payment_logo_unknown);
                }
                payment.markChecked();
                logo.hideChecked();
            }

            if (name != null) {
                name.setText(payment.getName());
            }

            if (hint != null) {
                // The hint is always hidden on this screen.
                hint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the form into a JSON object and returns its payment_method group as a flat map; with
     * no handler or no such group the map is empty. For example, {payment_method: {holder: A}}
     * yields {holder: A}.
     */
    private HashMap<String, String> collectValues(boolean collectEverything) {
        JsonObject result = new JsonObject();

        if (fieldHandler != null) {
            fieldHandler.writeValues(result, collectEverything, false);
        }

        HashMap<String, String> map;

        if (result.has("payment_method")) {
            // The TypeToken subclass keeps the generic map type for Gson, which a plain
            // HashMap.class would not carry.
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            map = GsonProvider.getGson().fromJson(result.get("payment_method"), type);
        } else {
            map = new HashMap<>();
        }

        return map;
    }

    @Override
    public void onClick(View v) {
        // Only the scan button is tracked here.
        if (v.getId() == R.id.rentero_scan_credit_card) {
            TrackerRegistry.getInstance().trackButtonEvent("payment.scan");
        }
    }

}
