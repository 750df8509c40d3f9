/*
 * Shared base for the option screens. On view creation it asks the subclass for an option
 * structure, lists its groups through an adapter, and shows the app name and version in a footer
 * that opens a debug screen on long press. Row taps are forwarded to the tapped option item, which
 * receives this fragment and can call back into loginUser, logoutUser or enableFingerprint.
 * Fingerprint enabling runs through a password confirmation screen whose result returns via
 * onActivityResult.
 */
package de.rendavia.mticket.options;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.DialogBuilderFactory;
import de.rendavia.mticket.DialogHelper;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.fragment.debug.DebugPagerFragment;
import de.rendavia.mticket.fragment.login.TicketSyncLoginFragment;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rendavia.mticket.ui.util.AppNameProvider;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseOptionFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoginOptionItem.LoginOptionItemListener {
    public static final String TAG = BaseOptionFragment.class.getSimpleName();
    /**
     * Created in onCreateView and null before that, which is why onResume and notifyListChanged
     * check it; loginUser and logoutUser call it without a check and expect the view to exist.
     */
    protected OptionGroupAdapter mAdapter;
    /**
     * Public request code kept one above the private fingerprint code so the two cannot collide in
     * onActivityResult.
     */
    public static final int REQUEST_FIRST_SUB = 25;
    /**
     * Set as the target request code in enableFingerprint and matched again in onActivityResult.
     */
    private static final int REQUEST_FINGERPRINT_PASSWORD = 24;
    private TextView mFooterText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the framework calls onCreateOptionsMenu, which subclasses use to adjust the
        // menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // create the adapter and pass the option structure
        final OptionStructure structure = getOptionStructure();
        // The structure is rebuilt each time the view is created, so getOptionStructure runs again
        // after the view is destroyed and recreated.
        final List<OptionGroup> groups = structure.getOptionGroups();
        mAdapter = new OptionGroupAdapter(mActivity, groups, new ArrayList<>());

        // create the content view and prepare the list view
        View content = inflater.inflate(R.layout.fragment_list_information, container, false);
        ListView list = (ListView) content.findViewById(R.id.rentero_info_listview);
        mFooterText = (TextView) content.findViewById(R.id.rentero_listview_footer);
        // Must follow the footer lookup; initFooter does nothing when the layout has no footer
        // view.
        initFooter();
        list.setOnItemClickListener(this);
        list.setAdapter(mAdapter);

        return content;
    }

    protected abstract OptionStructure getOptionStructure();

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        // Option screens act as top-level screens, so back navigation is turned off and the
        // controller refreshed to show it.
        getNavigationController().setBackEnabled(false);
        getNavigationController().refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FINGERPRINT_PASSWORD: {
                // On success, fingerprint confirmation is switched on and purchase confirmation
                // switched off, so the two settings end up mutually exclusive; any other result
                // leaves the preferences unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    MobileShopPrefs.setBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);
                    MobileShopPrefs.setBoolean(getContext(), MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, false);
                    LoginHelper.setFingerprintEnabled(getContext(), true);
                }
                break;
            }
            default: {
                // Every other request code, including REQUEST_FIRST_SUB, goes to the base class.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdapter != null) {
            // Rebinds the rows so values changed on other screens, such as login state, show when
            // the user returns.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets subclasses build their structure from an option file through OptionFileReader, passing
     * a fallback file name and this fragment.
     */
    protected OptionStructure readOptionFile(String fileName, String fallbackFileName) {
        final OptionFileReader reader = new OptionFileReader(getActivity(), fileName, fallbackFileName, this);
        return reader.getOptionStructure();
    }

    private void initFooter() {
        if (mFooterText != null) {
            final String appName = AppNameProvider.getAppName(getActivity());
            final String appVersion = AppNameProvider.getAppVersion(getActivity());
            final String footerText = appName + " " + appVersion;
            mFooterText.setText(footerText);

            // Returning true consumes the long press, so no other click handling runs for the
            // footer.
            mFooterText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    getEosFragmentManager().showFragment(new DebugPagerFragment(), DebugPagerFragment.TAG);
                    return true;
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Object item = parent.getItemAtPosition(position);
        // Rows that are not option items are ignored; each option item gets this fragment so it
        // can call back into it.
        if (item instanceof BaseOptionItem) {
            ((BaseOptionItem) item).onAction(this);
        }
    }

    @Override
    public void loginUser() {
        // Swaps the current screen for the login screen and then refreshes the rows.
        final TicketSyncLoginFragment fragment = new TicketSyncLoginFragment(mActivity.getContextFragment());
        getEosFragmentManager().replaceFragment(fragment, TicketSyncLoginFragment.CLASS_NAME);

        mAdapter.refreshList();
    }

    @Override
    public void logoutUser() {
        final MobileShopAuthType authType = LoginHelper.getAuthType(getContext());
        // Only user/password and TConnect logins clear stored credentials; for other auth types
        // nothing is logged out, yet the success dialog still shows.
        if (authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.TCONNECT) {
            LoginHelper.logout(getContext());
        }

        DialogHelper.withPositiveButton(DialogBuilderFactory.create(mActivity)
                .setTitle(R.string.logout_success)
                .setMessage(R.string.logout_msg), R.string.dialog_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pops this screen and adds a fresh InfoOptionFragment, so the options are rebuilt
                // for the logged-out state.
                getEosFragmentManager().popBackStack();
                getEosFragmentManager().addFragment(new InfoOptionFragment(), null, true, InfoOptionFragment.TAG);
            }
        })
                .show();

        mAdapter.refreshList();
    }

    public void enableFingerprint() {
        final PasswordConfirmationFragment fragment = new PasswordConfirmationFragment(mActivity.getContextFragment());
        // The target request code routes the password screen's result back to this fragment's
        // onActivityResult under code 24.
        fragment.setTargetFragment(this, REQUEST_FINGERPRINT_PASSWORD);
        startFragment(fragment, null);
    }

    public void notifyListChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void requestPermissions(String[] permissions) {
        // Always uses request code 0, so callers cannot tell apart results from several permission
        // requests.
        requestPermissions(permissions, 0);

    }

}
