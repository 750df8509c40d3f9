/*
 * Routes ResourceService results to three hook methods whose default bodies are empty, so a
 * subclass overrides only the ones it needs; the Handler given to the constructor decides their
 * thread.
 */
package de.rendavia.mticket.services.resources;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.rendavia.mticket.model.resource.Resource;

public class ResourceResultReceiver extends ResultReceiver {

    private static final String TAG = ResourceResultReceiver.class.getSimpleName();

    public ResourceResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The codes are inherited from BaseHttpService; any other code is ignored.
        if (resultCode == ResourceService.RESULT_OK) {
            onResourceDownloadFinished();
        } else if (resultCode == ResourceService.RESULT_PROGRESS) {
            // Progress results must carry a RESULT_RESOURCE parcelable, or resource.getIdentifier()
            // throws.
            Resource resource = resultData.getParcelable(ResourceService.RESULT_RESOURCE);
            onResourceDownloaded(resource.getIdentifier());
        } else if (resultCode == ResourceService.RESULT_ERROR) {
            // May be null: the HTTP-error branch of BaseHttpService and the !ok result of
            // ResourceService both send bundles without EXCEPTION.
            Exception e = (Exception) resultData.getSerializable(ResourceService.EXCEPTION);

            onResourceDownloadFailed(e);
        }
    }

    /**
     * Receives the resource's identifier, taken from the progress bundle.
     */
    protected void onResourceDownloaded(String name) {
        // stub
    }

    protected void onResourceDownloadFinished() {
        // stub
    }

    protected void onResourceDownloadFailed(Exception e) {
        // stub
    }
}
