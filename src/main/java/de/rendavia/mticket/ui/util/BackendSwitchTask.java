/*
 * Switches the app to another backend on a background thread while a non-cancelable progress
 * dialog covers the activity. When the chosen backend differs, it forgets the selected product
 * category and stops the widget service. It then waits for manifest sync, ticket sync and ticket
 * download to finish, empties the product table, drops the last manifest sync marker and resets
 * the login before saving the new backend. The Boolean result tells onPostExecute whether the
 * activity must be recreated.
 */
package de.rendavia.mticket.ui.util;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.SystemClock;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.services.widget.AppWidgetUpdateService;
import de.rendavia.mticket.services.widget.ProductsAppWidgetProvider;
import de.rendavia.mticket.productcache.ProductDao;
import de.rentero.mobile.android.R;

/**
 * BackendSwitchTask is the BackgroundTask that is used to change
 * the selected Backend.
 */
public class BackendSwitchTask extends AsyncTask<Backend, Void, Boolean> {

    private static final String TAG = BackendSwitchTask.class.getSimpleName();

    /**
     * Created and shown in onPreExecute on the UI thread, dismissed in onPostExecute.
     */
    private ProgressDialog progressDialog;
    private RenteroActivity activity;

    public BackendSwitchTask(RenteroActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        LogCat.w(TAG, "Starting " + TAG);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.dialog_progress_wait_title);
        progressDialog.setMessage(activity.getString(R.string.progress_backend_change));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Backend... params) {
        boolean wipedAndReloadRequired = false;
        // Only the first argument is read. A null backend changes nothing and yields false, so the
        // activity is not recreated.
        Backend newBackend = params[0];

        if (newBackend != null) {
            // The wipe happens only when the new backend is not equal to the current one. An equal
            // backend is still set and saved below.
            if (!newBackend.equals(BackendManager.getInstance())) {
                wipedAndReloadRequired = true;

                // forget the selected product category
                MobileShopPrefs.remove(activity, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID);

                // stop appwidget service
                AppWidgetUpdateService.stop(activity);

                // wait until Manifest-/TicketsyncService will stop
                while (ManifestSyncService.isRunning(activity)) {
                    LogCat.i(TAG, ManifestSyncService.TAG + " is still running");
                    SystemClock.sleep(250);
                }

                // Like the loop above, this loop and the next poll every 250 ms and continue only
                // once the service reports it has stopped. Products and login are therefore
                // cleared only after all three services have finished.
                while (TicketSyncService.isRunning(activity)) {
                    LogCat.i(TAG, TicketSyncService.TAG + " is still running");
                    SystemClock.sleep(250);
                }

                while (TicketDownloadService.isRunning(activity)) {
                    LogCat.i(TAG, TicketDownloadService.TAG + " is running");
                    SystemClock.sleep(250);
                }

                // also clear all Products from DB
                ProductDao productDao = new ProductDao(activity, DatabaseProvider.getInstance(activity));
                productDao.clearTable();
                // Removing the last manifest sync marker along with the products leaves no record
                // of an earlier sync.
                PrefsHelper.remove(activity, MobileShopPrefKey.LAST_MANIFEST_SYNC);

                // reset the login
                LoginHelper.resetLogin(activity);
            }
            BackendManager.setCurrentBackend(activity, newBackend);
            BackendManager.saveBackend(activity);
        }

        return wipedAndReloadRequired;
    }

    @Override
    protected void onPostExecute(Boolean wipedAndReloadRequired) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ProductsAppWidgetProvider.updateProducts(activity, false);
        // The fragment manager is marked as recreating before recreateActivity is called.
        if (wipedAndReloadRequired) {
            LogCat.w(TAG, "recreateActivity now");
            activity.getEosFragmentManager().setRecreating(true);
            activity.recreateActivity();
        }
    }
}
