/*
 * Records when the last sync finished and adds HTTP status details to error results for sync
 * services built on the HTTP service base. Each subclass passes in the preference key it syncs
 * under. The base handleIntent only stores the current time under that key, so a subclass calls it
 * after its own work succeeds. Subclasses set mSyncRequest while a request is in flight so a
 * failure can report that request's response status.
 */
package de.rendavia.mticket.services.sync;

import android.content.Intent;
import android.os.Bundle;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.AbstractHttpRequest;
import de.rendavia.mticket.services.BaseHttpService;

import java.io.IOException;
import java.util.Calendar;

public abstract class SyncService extends BaseHttpService {

    /**
     * Preference key under which this service stores its last sync time in milliseconds.
     */
    private MobileShopPrefKey mPrefKey;

    protected AbstractHttpRequest<?> mSyncRequest;

    public SyncService(String name, MobileShopPrefKey prefKey) {
        super(name);
        mPrefKey = prefKey;
    }

    @Override
    protected void handleIntent(Intent intent) throws HttpResponseException, SignatureException, IOException, ServiceException {
        // Stores the current device time as the last sync time; an exception thrown earlier in a
        // subclass skips this call.
        updateLastSyncDateOnSharedPrefs(Calendar.getInstance());
    }

    protected boolean isFirstSync() {
        // No stored value returns the -1 default, so any negative value counts as "never synced".
        return getLastSyncDate() < 0;
    }

    protected long getLastSyncDate() {
        return PrefsHelper.getLong(getApplicationContext(), mPrefKey, -1L);
    }

    protected void updateLastSyncDateOnSharedPrefs(Calendar calendar) {
        PrefsHelper.setLong(getApplicationContext(), mPrefKey, Long.valueOf(calendar.getTimeInMillis()));
    }

    @Override
    protected Bundle doInCaseofException(Exception e, Bundle resultBundle) {
        HttpResponseStatus responseStatus = null;
        // The status is attached only when a request is set and it already holds a response, for
        // example when the server answered with an error status.
        if (mSyncRequest != null) {
            if (mSyncRequest.getResponse() != null) {
                responseStatus = mSyncRequest.getResponse().getStatus();
            }
        }

        if (responseStatus != null) {
            resultBundle.putParcelable("http_response_status", responseStatus);
        }

        return super.doInCaseofException(e, resultBundle);
    }

}
