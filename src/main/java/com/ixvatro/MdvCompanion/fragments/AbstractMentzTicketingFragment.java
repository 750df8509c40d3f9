/*
 * Base fragment for ticketing screens, which sets up a ticketing manager and a shared login
 * dialog. On creation it first lets Google Play services update the security provider on devices
 * older than Lollipop, then builds the manager on the hosting activity. The fragment receives
 * manager events only between onResume and onPause, and it destroys the manager in onDestroy.
 * showLoginDialog builds one dialog and reuses it. Its login button sends credentials to the
 * manager. Its register and forgot-password buttons push a web view page through the app fragment
 * controller. Subclasses also get a helper that turns toolbar scrolling on or off.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.dialogFragments.LoginDialog;
import com.ixvatro.common.commands.Command;
import com.ixvatro.efa.mentzticketing.IMentzTicketingListener;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;

public abstract class AbstractMentzTicketingFragment extends MdvFragment implements IMentzTicketingListener {

    public static final String ACTION_LOGIN = "Login";

    /**
     * Created in onCreate; onPause and onResume use it without a null check, so they rely on
     * onCreate having run first, which the fragment lifecycle ensures.
     */
    protected MentzTicketingManager ticketingManager;
    /**
     * Built on the first showLoginDialog call and kept, so its three listeners are attached only
     * once per fragment instance.
     */
    protected LoginDialog loginDialog;

    protected FrameLayout loginLayout;
    protected AppCompatButton loginButton;


    public AbstractMentzTicketingFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
    }

    public AbstractMentzTicketingFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only pre-Lollipop devices get the provider update; a repairable failure shows a Play
        // services error notification, an unavailable one is only logged, and in every case
        // onCreate goes on to create the manager.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(getContext());
            } catch (GooglePlayServicesRepairableException e) {
                GooglePlayServicesUtil.showErrorNotification(e.getConnectionStatusCode(), getContext());
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        }

        ticketingManager = new MentzTicketingManager(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Guards against onDestroy running when the manager was never created.
        if (ticketingManager != null) {
            ticketingManager.destroy();
        }
    }

    @Override
    public void onFragmentChanged() {
        super.onFragmentChanged();
        closeSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so listener callbacks reach this fragment only
        // while it is resumed.
        this.ticketingManager.removeMentzTicketingListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.ticketingManager.addMentzTicketingListener(this);
    }


    public void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = new LoginDialog(new LoginDialog.OnLoginButtonClickListener() {
                @Override
                public void onLoginButtonClicked(LoginDialog dialog, String username, String password, @Nullable Boolean shouldRememberLogin) {
                    // Credentials go straight to the shared manager; the dialog itself is not
                    // dismissed or changed here.
                    AbstractMentzTicketingFragment.this.ticketingManager.signIn(username, password);
                }
            });

            loginDialog.setOnRegisterButtonClickListener(new LoginDialog.OnRegisterButtonClickListener() {
                @Override
                public void onRegisterButtonClicked() {
                    MentzTicketingWebViewFragment registrationFragment = new MentzTicketingWebViewFragment(getAppFragmentController());
                    Bundle bundle = new Bundle();
                    // The "Action" argument is the only difference between the register and
                    // forgot-password flows; both open the same web view fragment.
                    bundle.putString("Action", "Register");

                    // The command asks the controller to show the page below this one and add it
                    // to the back stack, so back returns here.
                    Command cmd = new Command("SHOW_LOWER_PAGE");
                    cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                    cmd.setParameter("PARAMETER_PAGE", registrationFragment);
                    cmd.setParameter("PARAMETER_PAGE_ARGUMENTS", bundle);

                    getAppFragmentController().onCommandTriggered(AbstractMentzTicketingFragment.this, cmd);
                }
            });

            loginDialog.setOnForgotPasswordButtonClickListener(new LoginDialog.OnForgotPasswordButtonClickListener() {
                @Override
                public void onForgotPasswordButtonClicked() {
                    MentzTicketingWebViewFragment registrationFragment = new MentzTicketingWebViewFragment(getAppFragmentController());
                    Bundle bundle = new Bundle();
                    bundle.putString("Action", "ForgotPassword");

                    Command cmd = new Command("SHOW_LOWER_PAGE");
                    cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                    cmd.setParameter("PARAMETER_PAGE", registrationFragment);
                    cmd.setParameter("PARAMETER_PAGE_ARGUMENTS", bundle);

                    getAppFragmentController().onCommandTriggered(AbstractMentzTicketingFragment.this, cmd);
                }
            });
        }

        // Prevents showing the reused dialog a second time while it is already attached.
        if(!loginDialog.isAdded()) {
            loginDialog.show(getFragmentManager(), "mentzticketing_login");
        }
    }

    protected void changeAppBarScrollability(boolean canScroll) {
        // Assumes the activity layout has main_toolbar as a direct child of an AppBarLayout;
        // otherwise the cast to AppBarLayout.LayoutParams fails.
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.main_toolbar);
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (canScroll) {
            p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            // No scroll flags, so the toolbar stays pinned while content scrolls.
            p.setScrollFlags(0);
        }
        // Reassigning the params makes the toolbar pick up the new flags.
        toolbar.setLayoutParams(p);
    }


}
