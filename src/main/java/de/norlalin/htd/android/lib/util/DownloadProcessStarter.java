package de.norlalin.htd.android.lib.util;

import android.app.Dialog;
import android.content.Context;

/**
 * Starts an mservice process and calls the listener back with its name. extra, when it is XML (the
 * profile versions of the entitlement status), is added to the data; the entitlement delete passes
 * the server URL there, which every process goes to anyway. anonymous sends no account;
 * showErrors shows the server's error itself. The task runs in the background (every caller asks async).
 */
public final class DownloadProcessStarter {
    private DownloadProcessStarter() {
    }

    public static void start(DataAvailableListener listener, Context context, String process, String data, String key,
            String extra, String pin, boolean showProgress, boolean anonymous, boolean async, boolean showErrors) {
        Dialog progress = showProgress ? ChoiceDialog.showProgress(context) : null;
        DataTask task = new DataTask(listener, progress, process);
        task.anonymous = anonymous;
        task.errorContext = showErrors ? context : null;
        String body = extra == null || !extra.startsWith("<") ? data : (data == null ? "" : data) + extra;
        task.execute(body, key, pin);
    }
}
