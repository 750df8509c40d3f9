/*
 * Sends one availability request off the main thread and passes a yes/no answer to the listener on
 * the main thread. Only a reply whose first mnoAvailable element holds "true", after trimming,
 * counts as available.
 */
package de.norlalin.htd.android.lib.task;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.util.HttpsConnection;
import de.norlalin.htd.android.lib.util.MserviceRequest;

import org.w3c.dom.Element;

/**
 * Asks the server whether mobile-operator billing is possible for this device's operator.
 */
public class MnoAvailabilityTask extends AsyncTask<Void, Void, Boolean> {
    private final MnoAvailabilityListener listener;

    public MnoAvailabilityTask(MnoAvailabilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        Element reply = HttpsConnection.send(new MserviceRequest("generic.MnoAvailabilityProzess", "mnoAvailable", null,
                null, null, true));
        // No reply, or no mnoAvailable element in it, counts as unavailable instead of failing.
        return reply != null && reply.getElementsByTagName("mnoAvailable").getLength() > 0
                && "true".equals(reply.getElementsByTagName("mnoAvailable").item(0).getTextContent().trim());
    }

    @Override
    protected void onPostExecute(Boolean available) {
        listener.onMnoAvailabilityChecked(available);
    }
}
