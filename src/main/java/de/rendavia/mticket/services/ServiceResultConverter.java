/*
 * Static copy of the bundle-to-status conversion in BaseResultReceiver, usable without subclassing
 * a ResultReceiver.
 */
package de.rendavia.mticket.services;

import android.os.Bundle;

import de.rendavia.mticket.request.HttpResponseStatus;

public class ServiceResultConverter {

    /**
     * An exception already held by the status wins. For example, the HttpResponseException branch
     * of BaseHttpService stores a status and no EXCEPTION, so that status is returned unchanged.
     */
    public static HttpResponseStatus convertToHttpResponseStatus(Bundle resultData) {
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
