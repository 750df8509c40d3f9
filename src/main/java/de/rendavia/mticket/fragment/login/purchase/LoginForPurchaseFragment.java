/*
 * Login screen for a purchase: after a password login or the choice of anonymous purchase, it
 * sends a confirm request for the cart price request kept in its arguments. On success it pops
 * itself and hands the request and the reply to its target fragment; on failure it passes the
 * reply's status to onWrongAuth and stays open.
 */
package de.rendavia.mticket.fragment.login.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.login.BaseLoginFragment;
import de.rendavia.mticket.model.cart.CartPriceRequest;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.cart.ConfirmRequest;
import de.rendavia.ticketkauf.service.ServiceResponse;
import de.rentero.mobile.android.R;

/**
 * The login a purchase needs: with the entered credentials (or anonymously) the cart is priced
 * again; the target fragment then gets the request and the shop's reply (EXTRA_REQUEST,
 * EXTRA_RESPONSE).
 */
public class LoginForPurchaseFragment extends BaseLoginFragment {

    public static final String TAG = LoginForPurchaseFragment.class.getSimpleName();
    /**
     * Used both as the argument key for the stored request and as the result extra key.
     */
    public static final String EXTRA_REQUEST = LoginForPurchaseFragment.class.getName() + ".REQUEST";
    public static final String EXTRA_RESPONSE = LoginForPurchaseFragment.class.getName() + ".RESPONSE";

    public LoginForPurchaseFragment() {
    }

    public LoginForPurchaseFragment(CartContextProvider cartContextProvider, CartPriceRequest request) {
        super(cartContextProvider);
        // Kept in the arguments so priceCart can read it back when the user submits.
        initArguments().putParcelable(EXTRA_REQUEST, request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Buying without an account is offered where the backend allows it.
        setBuyAnonEnabled(Backend.isAnonymousPurchaseEnabled());
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setTitle(R.string.headline_login);
    }

    @Override
    protected void doLogin(String username, String password, boolean stayLoggedIn) {
        LoginHelper.loginUserPassword(getActivity(), username, password, stayLoggedIn);
        // The login call comes first, then the cart is priced with mode 1; the anonymous path uses
        // 2, and the value goes into the ConfirmRequest unchanged.
        priceCart(1);
    }

    @Override
    protected void doAnonymousPurchase() {
        LoginHelper.loginAnonymous(getActivity());
        priceCart(2);
    }

    private void priceCart(int mode) {
        // The same request that was stored by the constructor; it is also returned to the target
        // along with the reply.
        final CartPriceRequest request = getArguments().getParcelable(EXTRA_REQUEST);
        new AbstractRequestTask<CartPriceResponse>(getActivity(), null, mActivity) {
            @Override
            protected void onSuccess(CartPriceResponse response) {
                Intent data = new Intent();
                data.putExtra(EXTRA_REQUEST, request);
                data.putExtra(EXTRA_RESPONSE, response);
                // The screen leaves the back stack before its target gets the result.
                getEosFragmentManager().popBackStack();
                deliverResult(Activity.RESULT_OK, data);
            }

            @Override
            protected void onFailure(ServiceResponse<CartPriceResponse> failure) {
                // The failed reply's status goes to the base class; nothing is popped, so the user
                // can try again.
                onWrongAuth(failure.getResponse().getStatus());
            }
        }.execute(new ConfirmRequest(getActivity(), request, mode));
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Returns false, so this screen does not itself require a login before it is shown.
        return false;
    }
}
