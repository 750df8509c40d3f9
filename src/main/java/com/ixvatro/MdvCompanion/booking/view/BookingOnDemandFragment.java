/*
 * Shows the booking-on-demand screen as the view half of a presenter pair: it inflates the layout,
 * binds widgets, and lets the presenter choose between a login button and a tabbed content area.
 * Tapping login opens a dialog whose input goes to the presenter, which later calls back to switch
 * screens. The content has booked-trips and profile tabs toggled by visibility. The profile tab is
 * rebuilt on each switch to content as label and value rows in two parallel columns.
 */
package com.ixvatro.MdvCompanion.booking.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.booking.model.BookingOnDemandProfile;
import com.ixvatro.MdvCompanion.booking.presentation.BookingOnDemandMainPresenter;
import com.ixvatro.MdvCompanion.booking.presentation.BookingOnDemandMainPresenterImpl;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.fragments.dialogFragments.LoginDialog;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ui.UIHelper;

public class BookingOnDemandFragment extends MdvFragment implements BookingOnDemandMainView {
    /**
     * Tags the two tabs so a selection can be mapped back to the layout to show.
     */
    private enum SelectedTab {
        BOOKED_TRIPS(0),
        PROFILE(1);

        private int mValue;

        SelectedTab(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }
    }

    private BookingOnDemandMainPresenter mainPresenter;
    private View rootView;
    /**
     * Starts on booked trips, matching the tab selected in initTabs.
     */
    private SelectedTab selectedTab = SelectedTab.BOOKED_TRIPS;
    private TabLayout tabLayout;

    private View contentLayout;
    private View loginButton;

    /**
     * Stays null until switchToContentScreen runs initBookedTripsTab, and the same holds for
     * profileLayout.
     */
    private View bookedTripsLayout;

    private View profileLayout;
    private LinearLayout profileLayoutLabelColumn;
    private LinearLayout profileLayoutInfoColumn;

    {
        // Runs for both constructors, so every instance carries this section tag.
        this.sectionTag = "booking_on_demand";
    }

    /**
     * Android recreates fragments through the public no-argument constructor, so it must exist.
     */
    public BookingOnDemandFragment() {
    }

    public BookingOnDemandFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, once per fragment instance, but attached only in onCreateView.
        mainPresenter = new BookingOnDemandMainPresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_booking_ondemand, container, false);
        // Widgets must be bound before attaching, because attachView at once calls back into
        // switchToLoginScreen or switchToContentScreen.
        initLayout();
        mainPresenter.attachView(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the presenter's reference so that a login reply arriving later does not switch
        // screens.
        mainPresenter.detachView();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setActionBarTitle(I18n.get("Sidebar.BookingOnDemand"));
        loginButton = rootView.findViewById(R.id.login_button);
        contentLayout = rootView.findViewById(R.id.content_layout);
        tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        initTabs();
    }

    private void initTabs() {
        tabLayout.removeAllTabs();
        final TabLayout.Tab bookedTripsTab = tabLayout.newTab().setText(R.string.bookingondemand_booked_trips).setTag(SelectedTab.BOOKED_TRIPS);
        bookedTripsTab.select();
        final TabLayout.Tab profileTab = tabLayout.newTab().setText(R.string.bookingondemand_profile).setTag(SelectedTab.PROFILE);
        tabLayout.addTab(bookedTripsTab);
        tabLayout.addTab(profileTab);

        // The listener is set after the tabs are added, so the initial selection does not call
        // applySelectedTab while the tab layouts are still null.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                applySelectedTab(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void applySelectedTab(TabLayout.Tab tab) {
        // Needs both tab layouts, which exist only after switchToContentScreen; a tag other than
        // the two constants changes nothing.
        this.selectedTab = (SelectedTab) tab.getTag();
        if (this.selectedTab == SelectedTab.BOOKED_TRIPS) {
            profileLayout.setVisibility(View.GONE);
            bookedTripsLayout.setVisibility(View.VISIBLE);
        } else if (this.selectedTab == SelectedTab.PROFILE) {
            profileLayout.setVisibility(View.VISIBLE);
            bookedTripsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void switchToLoginScreen() {
        contentLayout.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });
    }

    @Override
    public void switchToContentScreen(BookingOnDemandProfile profile) {
        loginButton.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        // Both tab layouts are looked up here, so tab switching works only once the content screen
        // has been shown.
        initProfileTab(profile);
        initBookedTripsTab();
    }

    private void initBookedTripsTab() {
        bookedTripsLayout = rootView.findViewById(R.id.booked_trips_layout);
    }

    private void initProfileTab(BookingOnDemandProfile profile) {
        profileLayout = rootView.findViewById(R.id.profile_layout);
        profileLayoutLabelColumn = (LinearLayout) rootView.findViewById(R.id.profile_layout_label_column);
        // Both columns are emptied first so that showing content again, for instance after a new
        // login, does not stack duplicate rows.
        profileLayoutLabelColumn.removeAllViews();
        profileLayoutInfoColumn = (LinearLayout) rootView.findViewById(R.id.profile_layout_info_column);
        profileLayoutInfoColumn.removeAllViews();

        // Requires personalData to be non-null. With firstName null and lastName "Smith", the text
        // is " Smith" trimmed to "Smith"; if both are null the row is omitted.
        if (profile.personalData.firstName != null || profile.personalData.lastName != null) {
            // Skip a missing name part instead of showing "null"
            String firstName = profile.personalData.firstName != null ? profile.personalData.firstName : "";
            String lastName = profile.personalData.lastName != null ? profile.personalData.lastName : "";
            addLabelAndInfo(getString(R.string.bookingondemand_profile_label_name), (firstName + " " + lastName).trim());
        }
        if (profile.personalData.birthday != null) {
            addLabelAndInfo(getString(R.string.bookingondemand_profile_label_birthday), profile.personalData.birthday);
        }

        final AppCompatButton logOutButton = (AppCompatButton) rootView.findViewById(R.id.log_out_button);
        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPresenter.logOutUser();
            }
        });
    }

    /**
     * Appends one row as two TextViews, one per column, so rows line up by index only if every
     * call adds to both.
     */
    private void addLabelAndInfo(String label, String info) {
        LinearLayout.LayoutParams labelCellInfoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts a 2 dp gap to pixels for the screen's density, and the same params object is
        // shared by both views.
        labelCellInfoParams.bottomMargin = UIHelper.convertDpToPixelAsInt(2.0f, getContext());

        TextView labelView = new TextView(getContext());
        labelView.setText(label);

        TextView infoView = new TextView(getContext());
        infoView.setText(info);

        profileLayoutLabelColumn.addView(labelView, labelCellInfoParams);
        profileLayoutInfoColumn.addView(infoView, labelCellInfoParams);
    }

    private void showLoginDialog() {
        LoginDialog loginDialog = new LoginDialog(new LoginDialog.OnLoginButtonClickListener() {
            @Override
            public void onLoginButtonClicked(LoginDialog loginDialog,
                                             String username,
                                             String password,
                                             @Nullable Boolean shouldRememberLogin) {
                mainPresenter.startLoginProcess(username, password, loginDialog, shouldRememberLogin);
            }
        });
        // The remember flag the dialog reports goes to the presenter, which hands it to the
        // manager after a successful login.
        loginDialog.enableRememberLoginCheck();
        loginDialog.show(getFragmentManager(), "Login_Dialog");
    }
}
