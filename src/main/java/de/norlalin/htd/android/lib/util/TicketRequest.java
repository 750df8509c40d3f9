/*
 * Runs one tariff download off the main thread. onPreExecute may show a progress dialog.
 * doInBackground sends a DownloadProzess request and passes the reply to RegionManager.process.
 * The ticket is marked done in the database only when RegionManager then reports no error.
 * onPostExecute dismisses the progress dialog and calls the listener.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import de.norlalin.htd.android.lib.Refreshable;
import de.norlalin.htd.android.lib.database.DatabaseHelper;

/**
 * Loads a region's tariff again (execute(kvp)); the screen that asked is refreshed afterwards.
 */
public class TicketRequest extends AsyncTask<Integer, Void, Integer> {
    private final Activity activity;
    private final Context context;
    private final Refreshable listener;

    public TicketRequest(Activity activity, Context context, Refreshable listener) {
        this.activity = activity;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The progress dialog appears only when there is both an activity to show it in and a
        // listener to refresh.
        if (activity != null && listener != null) {
            ChoiceDialog.showProgress(activity);
        }
    }

    @Override
    protected Integer doInBackground(Integer... kvp) {
        // Only the first argument is used, as the kvpId attribute; e.g. execute(7) sends
        // kvpId="7". ipsConnectionId is always sent empty.
        String request = "<downloadTarife kvpId=\"" + kvp[0] + "\" ipsConnectionId=\"\"/>";
        RegionManager.process(context, "generic.DownloadProzess",
                HttpsConnection.send(new MserviceRequest("generic.DownloadProzess", null, request, null, null, false)));
        // An empty error message after processing counts as success, so a failed download leaves
        // the ticket's done flag as it was.
        if (RegionManager.getErrorMessage().length() == 0) {
            DatabaseHelper.getInstance(context).setTicketDone(kvp[0], true);
        }
        // The region id is handed unchanged to onPostExecute.
        return kvp[0];
    }

    @Override
    protected void onPostExecute(Integer kvp) {
        ChoiceDialog.dismissProgress(context);
        // The listener is optional; without one nothing is refreshed.
        if (listener != null) {
            listener.onRefresh();
        }
    }
}
