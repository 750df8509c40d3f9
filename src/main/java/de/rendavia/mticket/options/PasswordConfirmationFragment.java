/*
 * Reuses the login screen to confirm the current user's password by comparing the entered name and
 * password with those stored in the session, with no server request. Changing the account,
 * registering, staying logged in and anonymous buying are all turned off. On a match it delivers
 * RESULT_OK and leaves the screen. Otherwise it reports an unauthorized status through the normal
 * wrong-login path.
 */
package de.rendavia.mticket.options;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.android.libesp.MobileShopSession;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.login.BaseLoginFragment;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rentero.mobile.android.R;

import java.net.HttpURLConnection;

public class PasswordConfirmationFragment extends BaseLoginFragment {

    private static final String T_SCREEN = ".confirmPassword";

    public PasswordConfirmationFragment() {
    }

    public PasswordConfirmationFragment(CartContextProvider cartContextProvider) {
        super(cartContextProvider);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTrackScreenIdent(T_SCREEN);
        setTrackLoginButtonSuffix(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the base view is created, while the calls after it act on views the base has
        // already built.
        setBuyAnonEnabled(false);

        View ret = super.onCreateView(inflater, container, savedInstanceState);

        // Do not allow to change account with this dialog
        setAllowNameChange(false);
        hideRegisterButtons();

        if (mCheckboxStayLoggedIn != null) {
            // INVISIBLE keeps the checkbox's space in the layout.
            mCheckboxStayLoggedIn.setVisibility(View.INVISIBLE);
        }

        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        getNavigationController().setTitle(R.string.rentero_title_fingerprint_enable);
    }

    @Override
    protected void doLogin(String name, String password, boolean longTermSession) {
        // No request is made, so the request-finished callback and re-enabling of the view happen
        // right away.
        onPostRequest();
        setViewEnabled(true);

        String storedName = MobileShopSession.getStoredUsername(getActivity());
        String storedPass = MobileShopSession.getStoredPassword(getActivity());
        // A stored value of null never matches, since equals returns false for it.
        if (name.equals(storedName) && password.equals(storedPass)) {
            deliverResult(Activity.RESULT_OK, null);
            // remove login screen
            getFragmentManager().popBackStack();
        } else {
            // A mismatch takes the same path as a 401 response.
            onWrongAuth(new HttpResponseStatus(HttpURLConnection.HTTP_UNAUTHORIZED));
        }
    }

    @Override
    protected void doAnonymousPurchase() {
        // Anonymous purchase is not offered on this screen; calling this throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }
}
