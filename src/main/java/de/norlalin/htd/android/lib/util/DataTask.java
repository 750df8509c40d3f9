package de.norlalin.htd.android.lib.util;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.R;

import org.w3c.dom.Element;

/**
 * Runs one mservice process in the background: execute(data, key, pin). The reply goes through
 * {@link RegionManager}; then the dialog is closed, an error is shown if asked for, and the
 * listener is told the process name.
 */
public class DataTask extends AsyncTask<String, Void, String> {
    protected final DataAvailableListener listener;
    protected final Dialog dialog;
    protected final String process;
    boolean anonymous = false;
    Context errorContext = null;

    public DataTask(DataAvailableListener listener, Dialog dialog, String process) {
        this.listener = listener;
        this.dialog = dialog;
        this.process = process;
    }

    @Override
    protected String doInBackground(String... params) {
        String pin = params.length > 2 ? params[2] : null;
        MserviceRequest request = new MserviceRequest(process, params.length > 1 ? params[1] : null, params[0], null,
                pin, anonymous);
        Element reply = HttpsConnection.send(request);
        RegionManager.process(AppHelper.getContext(), process, reply);
        return process;
    }

    @Override
    protected void onPostExecute(String name) {
        if (dialog != null && dialog.isShowing()) {
            ChoiceDialog.dismissProgress(dialog.getContext());
            dialog.dismiss();
        }
        String error = RegionManager.getErrorMessage();
        if (errorContext != null && error.length() > 0 && ContextUtil.canShowDialog(errorContext)) {
            ChoiceDialog.showMessage(errorContext, R.string.title_Fehler, error, R.drawable.ic_fehler,
                    R.string.polish_command_ok, null, false);
        }
        // an answer that arrives after its screen was left goes to no one
        if (listener != null && !(listener instanceof Fragment && !((Fragment) listener).isAdded())) {
            listener.onDataAvailable(name);
        }
    }
}
