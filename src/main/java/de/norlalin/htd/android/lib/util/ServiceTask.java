package de.norlalin.htd.android.lib.util;

import android.app.Dialog;

/**
 * A query to a service process (GIS); anonymous, as it needs no account.
 */
public class ServiceTask extends DataTask {
    public ServiceTask(DataAvailableListener listener, Dialog dialog, String process) {
        super(listener, dialog, process);
        anonymous = true;
    }
}
