/*
 * Loads the password-change field rules from the server, builds one PasswordRuleView per returned
 * field, validates them through a FieldHandler and submits the entered values. onStart hides the
 * input area, shows a progress indicator and sends a ConfigRequest. passwordChangeCallback stores
 * the result in response, rebuilds the views and creates adapter. The save action stays disabled
 * until that callback runs, and onClick sends only when adapter exists and reports no errors.
 * saveCallback then stores returned credentials and pops the fragment, shows per-field errors, or
 * shows an HTTP error dialog; both callbacks ignore results once the fragment is no longer
 * visible.
 */
package de.rendavia.mticket.fragment.passwordchange;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.DialogBuilderFactory;
import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.DialogHelper;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.model.account.PasswordChangeResponse;
import de.rendavia.mticket.model.account.PasswordChangeResult;
import de.rendavia.mticket.model.product.CartLine;
import de.rendavia.mticket.request.AbstractHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.account.ConfigRequest;
import de.rendavia.mticket.request.account.LoginRequest;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.PasswordRuleView;
import de.rendavia.ticketkauf.service.RequestExecutor;
import de.rendavia.ticketkauf.service.ServiceResponse;
import de.rentero.mobile.android.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Change your password
 */
public class PasswordChangeFragment extends BaseFragment implements View.OnClickListener {
    /** Tag for log messages */
    public static final String TAG = PasswordChangeFragment.class.getSimpleName();

    /** ProgressDialog for waiting messages */
    protected ProgressDialog progressDialog;

    /** The inflationArea container view inflated in the xml layout */
    protected LinearLayout inflationArea;

    /** The progressBar container view inflated in the xml layout */
    protected ProgressBar progressBar;

    /** The progressText container view inflated in the xml layout */
    protected TextView progressText;

    /** The response containing the current rules */
    protected PasswordChangeResponse response;

    /** Handler managing the fields */
    private FieldHandler adapter;

    /** The views for the fields */
    private ArrayList<PasswordRuleView> ruleViews = new ArrayList<>();

    /** Inflates the view */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view to the container itself.
        View view = inflater.inflate(R.layout.fragment_passwordchange, container, false);

        // These views are looked up once here and toggled later by onStart and showContent, so
        // they must exist before onStart runs, which the fragment lifecycle ensures.
        progressBar = (ProgressBar) view.findViewById(R.id.rentero_progressbar_big_bar);
        progressText = (TextView) view.findViewById(R.id.rentero_progressbar_big_text);
        inflationArea = (LinearLayout) view.findViewById(R.id.rentero_passwordchange_inflation_area);

        return view;
    }

    /** Authentication is always required */
    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    /** Set up the navigation */
    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.headline_passwordchange);
        // The fragment itself is the listener, so tapping save lands in onClick; the button starts
        // disabled until the rules have loaded.
        getNavigationController().setActionButton(getString(R.string.button_save), this);
        getNavigationController().setActionEnabled(false);
    }

    /** Executes the password change rules request */
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so the rules are fetched again each time
        // and saving is blocked until the fresh callback arrives.
        getNavigationController().setActionEnabled(false);
        getNavigationController().setLoading(true);
        int text = R.string.progress_passwordchange_fields;
        // The input area stays hidden while loading; showContent reverses these three visibility
        // changes.
        inflationArea.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(text);
        progressText.setVisibility(View.VISIBLE);
        // The parsed rules are delivered to passwordChangeCallback.
        executeRequest(new ConfigRequest(mActivity), passwordChangeCallback);
    }

    /** Show content and hide progress */
    public void showContent() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        inflationArea.setVisibility(View.VISIBLE);
    }

    /** Callback when the request for the rules is finished */
    private final RequestExecutor.RequestCallback<PasswordChangeResponse> passwordChangeCallback =
            new RequestExecutor.RequestCallback<PasswordChangeResponse>() {

                /**
                 * Called when the rules response is received
                 *
                 * @param response containing the rules
                 */
                @Override
                public void onResult(ServiceResponse<PasswordChangeResponse> response) {
                    // The request can finish after the user has left the screen, so results are
                    // dropped rather than applied to views that are no longer shown.
                    if (!isVisible()) {
                        return;
                    }
                    showContent();
                    getNavigationController().setLoading(false);
                    // Saving is enabled even for a non-OK status or an empty result; onClick
                    // relies on its adapter null check rather than this flag to refuse saving
                    // before any fields exist.
                    getNavigationController().setActionEnabled(true);

                    if (response.getResponse() != null) {
                        HttpResponseStatus status = response.getResponse().getStatus();
                        // status ok, display fields from rules
                        if (status.getStatusCode() == HttpURLConnection.HTTP_OK) {

                            // The outer field is named like the callback parameter, so it has to
                            // be qualified with the fragment instance.
                            PasswordChangeFragment.this.response = response.getResult();
                            // Clearing both the layout and ruleViews before rebuilding keeps them
                            // in step; otherwise a second onStart would append a duplicate set of
                            // fields.
                            inflationArea.removeAllViews();
                            ruleViews.clear();

                            // Returning here leaves the area empty and keeps whatever adapter
                            // existed before.
                            if (PasswordChangeFragment.this.response == null) {
                                LogCat.e(TAG, "Server returning invalid response");
                                return;
                            }

                            // One view per field, added in the order the server returns them, so
                            // the on-screen order follows the response.
                            for (CartLine item : PasswordChangeFragment.this.response.getFields()) {
                                PasswordRuleView info =
                                        new PasswordRuleView(getActivity(), item, PasswordChangeFragment.this, false);
                                ruleViews.add(info);
                                inflationArea.addView(info);
                            }
                            // The handler wraps the same ruleViews list and is used later for
                            // validation, for writing the JSON payload and for showing server
                            // errors.
                            adapter = new FieldHandler(mActivity, ruleViews);

                            // handle status message
                        } else {
                            // Any status other than 200 is reported with a dialog built from that
                            // status, and the previous fields are kept.
                            DialogFactory.createErrorDialog(mActivity, status).show();
                        }

                    } else {
                        // Without an HTTP response the failure is only logged; the user sees an
                        // empty content area with saving enabled.
                        LogCat.e(TAG, "onRequestResult: reponse object is null");
                    }
                }

                /** Not used */
                @Override
                public void onAuthRequired() { /**/ }
            };

    /** Callback when user hits the save button */
    @Override
    public void onClick(final View v) {
        // if validation successful, send data to server
        if (adapter != null && !adapter.hasErrors(true)) {
            // Disabling the action and showing a non-cancelable dialog block a second submission
            // while the request is in flight; saveCallback restores both.
            getNavigationController().setActionEnabled(false);
            getNavigationController().setLoading(true);

            String title = getString(R.string.dialog_progress_wait_title);
            String message = getString(R.string.dialog_progress_wait_passwordchange_save);

            // Kept in a field so saveCallback can dismiss it when the result arrives.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            final JsonObject jsonRequest = new JsonObject();
            // The handler copies each field's value into the JSON object that becomes the request
            // body.
            adapter.writeValues(jsonRequest, false, false);

            LogCat.v(TAG, "executeSaveRequest(): " + jsonRequest.toString());

            // The payload is sent as a LoginRequest, and its result is handled by saveCallback.
            LoginRequest loginRequest = new LoginRequest(mActivity, jsonRequest);
            executeRequest(loginRequest, saveCallback);
        }
    }

    /** Helper method for requests */
    private <T> RequestExecutor<T> executeRequest(final AbstractHttpRequest<T> request,
            RequestExecutor.RequestCallback<T> callback) {
        // A new executor is created for each request and started right away, so the rules request
        // and the save request do not share state.
        RequestExecutor<T> executor = new RequestExecutor<>(getActivity(), callback);
        executor.execute(request);
        return executor;
    }

    /** Callback when the request for saving the password changes is finished */
    private final RequestExecutor.RequestCallback<PasswordChangeResult> saveCallback =
            new RequestExecutor.RequestCallback<PasswordChangeResult>() {

                /**
                 * Called when the save response is received
                 *
                 * @param response containing the result of validation
                 */
                @Override
                public void onResult(final ServiceResponse<PasswordChangeResult> response) {
                    // Uses the same visibility guard as the rules callback.
                    if (!isVisible()) {
                        return;
                    }
                    getNavigationController().setLoading(false);
                    // progressDialog was assigned in onClick before this request was sent, so it
                    // is set whenever this callback runs.
                    progressDialog.dismiss();
                    getNavigationController().setActionEnabled(true);

                    // The controls are already restored above, so the user can retry after a
                    // missing response.
                    if (response.getResponse() == null) {
                        LogCat.e(TAG, "onRequestResult: password change reponse is null");
                        return;
                    }

                    // The status is read before the branch because both error paths build their
                    // dialog from it.
                    final HttpResponseStatus status = response.getResponse().getStatus();

                    // Empty response, show http error dialog
                    if (response.getResult() == null) {
                        // A missing body is reported from the HTTP status alone, whatever its
                        // code.
                        DialogFactory.createErrorDialog(mActivity, status).show();

                    } else {
                        // Success needs both a 200 status and no errors in the result. For
                        // example, 200 with errors goes to showErrors, and a non-200 status
                        // without errors ends in the error dialog.
                        PasswordChangeResult result = response.getResult();
                        // if everything was ok, close whole fragment
                        if (status.getStatusCode() == HttpURLConnection.HTTP_OK && !result.hasErrors()) {

                            // Falls back to the local success text; a server-supplied message
                            // replaces it.
                            String message = getString(R.string.passwordchange_saved_successful_msg);
                            if (result.hasMessage()) {
                                message = result.getMessage();
                            }

                            // Only the credentials the server sends back are stored, so later
                            // logins use the changed values.
                            if (result.hasUsername()) {
                                LoginHelper.setUsername(mActivity, result.getUsername());
                            }
                            if (result.hasPassword()) {
                                LoginHelper.setPassword(mActivity, result.getPassword());
                            }

                            // The dialog has no title, and its button pops the back stack, which
                            // closes this screen.
                            DialogHelper.withPositiveButton(DialogBuilderFactory.create(mActivity).setMessage(message).setTitle(null),
                                    R.string.dialog_set, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getFragmentManager().popBackStack();
                                        }
                                    }).show();

                        } else if (adapter != null && result.hasErrors()) {
                            // Server-side validation errors are shown on the matching fields, and
                            // the user stays on the form to correct them.
                            adapter.showErrors(result.getErrors());

                        } else {
                            // Reached, for example, when a result without errors comes with a
                            // non-200 status.
                            DialogFactory.createErrorDialog(mActivity, status).show();
                        }
                    }
                }

                /** Called when authentication is required */
                @Override
                public void onAuthRequired() {
                    // Only logs a warning.
                    LogCat.w(TAG, "onAuthRequired");
                }
            };
}
