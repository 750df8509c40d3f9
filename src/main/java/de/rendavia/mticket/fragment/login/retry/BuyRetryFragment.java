/*
 * Login screen for repeating a purchase: after a password login it clears its loading state, pops
 * itself and sends the BuyRequest kept in its arguments again through executeBuyRequest. Anonymous
 * purchase is switched off before the view is built, so only the password path leads on.
 */
package de.rendavia.mticket.fragment.login.retry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.login.BaseLoginFragment;
import de.rendavia.mticket.model.buy.BuyRequest;
import de.rentero.mobile.android.R;

/**
 * A purchase that was refused for the login (or cancelled): after logging in again, the same
 * purchase is sent again.
 */
public class BuyRetryFragment extends BaseLoginFragment {

    private static final String EXTRA_BUY_REQUEST = BuyRetryFragment.class.getName() + ".BUY_REQUEST";

    public BuyRetryFragment() {
    }

    public BuyRetryFragment(CartContextProvider cartContextProvider, BuyRequest buyRequest) {
        super(cartContextProvider);
        // Stored in the arguments so doLogin can read the same request back after the login.
        initArguments().putParcelable(EXTRA_BUY_REQUEST, buyRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Switched off before super.onCreateView builds the view.
        setBuyAnonEnabled(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setTitle(R.string.headline_login);
    }

    @Override
    protected void doLogin(String username, String password, boolean stayLoggedIn) {
        LoginHelper.loginUserPassword(getActivity(), username, password, stayLoggedIn);
        // Clears the loading state and re-enables the form before the screen is popped.
        getNavigationController().setLoading(false);
        setViewEnabled(true);
        getEosFragmentManager().popBackStack();
        BuyRequest buyRequest = getArguments().getParcelable(EXTRA_BUY_REQUEST);
        // The request read back from the arguments is sent unchanged, with getConFragment() as the
        // fragment it runs for.
        executeBuyRequest(getConFragment(), buyRequest);
    }

    @Override
    protected void doAnonymousPurchase() {
        // Anonymous purchase was disabled in onCreateView, so this path throws if it is ever
        // reached.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
