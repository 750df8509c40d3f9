/*
 * Shows the service options screen, titled with the services headline. Its options are read from
 * the raw resource named service_options, because the primary name passed is null. The services
 * entry is removed from the menu, and the screen opens without login.
 */
package de.rendavia.mticket.options;

import android.view.Menu;
import android.view.MenuInflater;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rentero.mobile.android.R;

public class ServiceOptionFragment extends BaseOptionFragment {

    public static final String TAG = ServiceOptionFragment.class.getSimpleName();
    private static final String FALLBACK_FILE_NAME = "service_options";

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setTitle(mActivity.getResources().getString(R.string.headline_services));
    }

    @Override
    protected OptionStructure getOptionStructure() {
        BackendManager.getInstance();
        Backend.getCurrent();
        String file = null;                     // just use fallback
        return super.readOptionFile(file, FALLBACK_FILE_NAME);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.removeItem(R.id.rentero_main_menu_services);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
