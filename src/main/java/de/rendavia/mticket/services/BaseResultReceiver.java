/*
 * Base for ResultReceivers that take BaseHttpService results back on the Handler's thread and
 * rebuild a failure bundle into an HttpResponseStatus for their subclasses.
 */
package de.rendavia.mticket.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * used to wrap the results of a BaseHttpService and to gets the results back in the UI thread.
 */
public abstract class BaseResultReceiver extends ResultReceiver {

    public BaseResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Never returns null: when no status is stored, a new status with RESULT_ERROR is used. A
     * stored EXCEPTION is attached only if the status has none yet. resultData must be non-null.
     */
    protected HttpResponseStatus convertResultDataToHttpResponseStatus(final Bundle resultData) {
        HttpResponseStatus status = null;
        if (resultData.containsKey(BaseHttpService.HTTP_RESPONSE_STATUS)) {
            status = resultData.getParcelable(BaseHttpService.HTTP_RESPONSE_STATUS);
        }
        if (status == null) {
            status = new HttpResponseStatus(BaseHttpService.RESULT_ERROR);
        }
        if (resultData.containsKey(BaseHttpService.EXCEPTION) && !status.hasException()) {
            status.setException((Exception) resultData.getSerializable(BaseHttpService.EXCEPTION));
        }

        return status;
    }

}
