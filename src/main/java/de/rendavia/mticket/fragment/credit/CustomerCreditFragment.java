/*
 * Shows the customer's credit entries loaded from the server. onStart puts the screen into a
 * loading state: it hides the list, shows a spinner with a message and disables the navigation
 * action. It then runs a ServiceInfoRequest through a RequestExecutor whose result goes to
 * loadCallback. The callback leaves the loading state and, on HTTP 200, rebuilds inflationArea
 * with one PasswordRuleView per CartLine of the returned ServiceInfo; any other status opens an
 * error dialog. Because the request is issued from onStart, every start of the fragment loads the
 * list again.
 */
package de.rendavia.mticket.fragment.credit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.info.ServiceInfo;
import de.rendavia.mticket.model.product.CartLine;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.info.ServiceInfoRequest;
import de.rendavia.mticket.view.PasswordRuleView;
import de.rendavia.ticketkauf.service.RequestExecutor;
import de.rendavia.ticketkauf.service.ServiceResponse;
import de.rentero.mobile.android.R;

import java.util.ArrayList;

public class CustomerCreditFragment extends BaseFragment {

    public static final String TAG = CustomerCreditFragment.class.getSimpleName();
    /**
     * Receives the result of the request started in onStart, which only runs after onCreateView,
     * so the views it touches already exist.
     */
    private final RequestExecutor.RequestCallback<ServiceInfo> loadCallback = new RequestExecutor.RequestCallback<ServiceInfo>() {
        @Override
        public void onAuthRequired() {

        }

        @Override
        public void onResult(ServiceResponse<ServiceInfo> serviceResponse) {
            // A result that arrives after the fragment was hidden or left is dropped, so no views
            // or navigation of an inactive screen are changed.
            if (!isVisible()) {
                return;
            }

            // The loading state is undone before any status check, so a null response or an error
            // status still leaves the spinner hidden and the action enabled.
            showContent();
            getNavigationController().setLoading(false);
            getNavigationController().setActionEnabled(true);

            if (serviceResponse.getResponse() == null) {
                LogCat.e(TAG, "reponse object is NULL!");
                return;
            }

            HttpResponseStatus status = serviceResponse.getResponse().getStatus();

            if (status.getStatusCode() == 200) {
                credit = serviceResponse.getResult();

                // The layout and creditItems are cleared together and refilled together, which
                // keeps them in the same order; without this a second load would append duplicate
                // rows.
                inflationArea.removeAllViews();
                creditItems.clear();

                // A 200 response without a parsed body leaves the cleared, empty list on screen.
                if (credit == null) {
                    LogCat.e(TAG, "Server returning invalid response");
                    return;
                }

                for (CartLine cartLine : credit.getItems()) {
                    final PasswordRuleView item = new PasswordRuleView(getActivity(), cartLine, CustomerCreditFragment.this, false);
                    creditItems.add(item);
                    inflationArea.addView(item);
                }

            } else {
                DialogFactory.createErrorDialog(mActivity, status).show();
            }
        }
    };
    protected LinearLayout inflationArea;
    protected ProgressBar progressBar;
    protected TextView progressText;
    /**
     * Last successful result; null before the first 200 response and after a 200 response without
     * a body.
     */
    protected ServiceInfo credit;

    /**
     * The rows currently shown in inflationArea, in display order.
     */
    private ArrayList<PasswordRuleView> creditItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_credit, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.rentero_progressbar_big_bar);
        progressText = (TextView) view.findViewById(R.id.rentero_progressbar_big_text);
        inflationArea = (LinearLayout) view.findViewById(R.id.rentero_customer_credit_inflation_area);
        return view;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(R.string.headline_customer_credit);
        getNavigationController().hideActions();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        getNavigationController().setActionEnabled(false);
        getNavigationController().setLoading(true);

        final int messageRes = R.string.progress_passwordchange_fields;
        // The list stays hidden until showContent runs from the callback.
        inflationArea.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(messageRes);
        progressText.setVisibility(View.VISIBLE);

        // A new executor is created on each start rather than reusing an earlier one.
        final RequestExecutor<ServiceInfo> creditRequest = new RequestExecutor<ServiceInfo>(getActivity(), loadCallback);
        creditRequest.execute(new ServiceInfoRequest(mActivity));
    }

    /**
     * Reverses the visibility changes made in onStart.
     */
    public final void showContent() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        inflationArea.setVisibility(View.VISIBLE);
    }

}
