/*
 * Login screen that stores username and password and then starts a ticket sync, treating the sync
 * outcome as the login outcome. onCreate switches TConnect on and anonymous purchase off before
 * the base class builds the view. A finished sync re-enables the form and leaves the screen; a
 * failure goes to onWrongAuth, or is held in mPendingFailure while the fragment is stopped and
 * shown on the next onStart.
 */
package de.rendavia.mticket.fragment.login;

import android.os.Bundle;

import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.fragment.context.CartContextFragment;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rentero.mobile.android.R;

import java.util.List;

public class TicketSyncLoginFragment
        extends BaseLoginFragment
        implements RenteroLibraryTicketSyncEventListener2 {

    public static final String CLASS_NAME = TicketSyncLoginFragment.class.getSimpleName();

    /**
     * True between onStart and onStop; onTicketSyncFailed uses it to decide whether a failure can
     * be shown now.
     */
    private boolean mStarted = false;

    /**
     * A sync failure that arrived while stopped; it is shown when the fragment starts again.
     */
    private HttpResponseStatus mPendingFailure = null;

    public TicketSyncLoginFragment() {
        super();
    }

    public TicketSyncLoginFragment(CartContextFragment cartContext) {
        super(cartContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here because onCreateView reads both flags, and the TConnect flag only while the
        // server list is first built.
        setBuyAnonEnabled(false);
        setTConnectEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        mStarted = true;
        if (mPendingFailure != null) {
            HttpResponseStatus pending = mPendingFailure;
            // Cleared before onWrongAuth so the same failure is shown only once.
            mPendingFailure = null;
            onWrongAuth(pending);
        }
    }

    @Override
    public void onStop() {
        mStarted = false;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The ticket sync is stopped with the view, so it does not keep running after the login
        // form is gone.
        TicketSyncService.stop(this.getActivity());
        super.onDestroyView();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected void doLogin(String username, String password,
                           boolean isTicketSyncChecked) {
        // The credentials are stored first, then the sync starts with this fragment as listener
        // for its result.
        LoginHelper.loginUserPassword(getActivity(), username, password, isTicketSyncChecked);
        RenteroLibraryFacade.startTicketSync
                (getActivity(), true, false, this);
    }

    @Override
    public void onTicketSyncFinished(boolean hasNews) {
        setViewEnabled(true);
        getNavigationController().setLoading(false);
        // With an empty back stack the activity is finished only while this fragment is visible;
        // otherwise the top entry is popped to return to the previous screen.
        if (mActivity.getEosFragmentManager().getBackStackEntryCount() == 0) {
            if (this.isVisible()) {
                mActivity.finish();
            }
        } else {
            mActivity.getEosFragmentManager().popBackStack();
        }
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus responseStatus) {
        // A failure arriving while stopped is kept and shown once the fragment starts again.
        if (mStarted) {
            onWrongAuth(responseStatus);
        } else {
            mPendingFailure = responseStatus;
        }
    }


    @Override
    public void onTicketMetaDownloadStarted(int amount) {
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> ticketId) {
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus
                                                   responseStatus, List<String> ticketId) {
    }

    @Override
    public void onTicketMetaDownloadStopped() {
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setTitle(getString(R.string.headline_login));
    }

    @Override
    protected void doAnonymousPurchase() {
        // do nothing
    }

    @Override
    protected void onTConnectAuthorizeSuccessful(String accessToken) {
        // After a TConnect login the screen is left by popping the back stack.
        mActivity.getEosFragmentManager().popBackStack();
    }
}
