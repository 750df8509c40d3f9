/*
 * The information tab of the option screens, built in code rather than from an option file. It
 * always shows an account group with the login item, and adds a management group with customer
 * data only when the backend reports customer data. While building, it steps the backend through
 * management and fingerprint phases, and it applies credentials returned by the customer data
 * screen.
 */
package de.rendavia.mticket.options;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.CustomerDataOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rentero.mobile.android.R;

public class InfoOptionFragment extends BaseOptionFragment {

    public static final String TAG = InfoOptionFragment.class.getSimpleName();
    private static final String FALLBACK_FILE_NAME = "info_options";

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        // Sets the title after the base class has disabled back navigation.
        getNavigationController().setTitle(mActivity.getResources().getString(R.string.headline_information));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // this fragment is the info tab, hence the button to info-tab should not be in the menu
        menu.removeItem(R.id.rentero_main_menu_info);
    }

    @Override
    protected OptionStructure getOptionStructure() {
        // Used only for the hasCustomerData query.
        final Backend backend = BackendManager.getInstance();

        final OptionStructure optionStructure = new OptionStructure();

        // account group
        final String accountGroupName = getString(R.string.rentero_option_group_account);
        // The account group is always added and always holds just the login item.
        final OptionGroup accountGroup = new OptionGroup(accountGroupName);
        final BaseOptionItem loginItem = new LoginOptionItem(getContext(), this);
        accountGroup.addItem(loginItem);
        optionStructure.addOptionGroup(accountGroup);

        // managment group
        final String managementGroupName = getString(R.string.rentero_option_group_managment);
        final OptionGroup managementGroup = new OptionGroup(managementGroupName);

        // hasCustomerData is queried between startManagement and endManagement; initialize follows
        // only after the bracket closes, so keep any new backend queries inside it.
        Backend.startManagement();

        boolean hasCustomerData = backend.hasCustomerData();
        if (hasCustomerData) {
            BaseOptionItem customerDataItem = new CustomerDataOptionItem(getContext());
            managementGroup.addItem(customerDataItem);
        }

        Backend.endManagement();
        Backend.initialize();

        // The management group is added only when it has items, so no empty heading appears.
        if (managementGroup.getItems().size() > 0) {
            optionStructure.addOptionGroup(managementGroup);
        }

        Backend.prepareFingerprint();
        // setupFingerprint runs only when USE_FINGERPRINT is granted, while prepareFingerprint and
        // finish run either way.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED) {
            FingerprintManagerCompat.from(getContext());
            Backend.setupFingerprint();
        }

        BackendManager.getInstance();
        Backend.finish();

        return optionStructure;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handles only a successful result from the customer data screen; every other code,
        // including the fingerprint password result, goes to the base class.
        if (requestCode == CustomerDataOptionItem.REQUEST_CODE_INFO_CHILD && resultCode == Activity.RESULT_OK) {
            String customerUsername = data.getStringExtra("customerUsername");
            String customerPassword = data.getStringExtra("customerPassword");
            // isGraphic requires at least one visible character, so a value like "   " is ignored
            // and the stored credential stays as it was.
            if(customerUsername != null && TextUtils.isGraphic(customerUsername)){
                LoginHelper.setUsername(getActivity(), customerUsername);
            }
            if(customerPassword != null && TextUtils.isGraphic(customerPassword)){
                LoginHelper.setPassword(getActivity(), customerPassword);
            }
            // Refreshes the rows so the account entry reflects the new credentials.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Returns false unconditionally; the login entry itself lives on this screen.
        return false;
    }

}
