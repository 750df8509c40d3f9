/*
 * Posts a UsernameModel, serialized by the shared Gson instance, to the backend username address.
 * The reply body is never parsed.
 */
package de.rendavia.mticket.request.username;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.username.UsernameModel;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class SubmitModelRequest extends SignedJsonRequest {

    public SubmitModelRequest(Context context, UsernameModel model) {
        super(context, BackendManager.getInstance().getUsernameUrl(), GsonProvider.getGson().toJson(model));
    }

    @Override
    protected Object parseResponse(HttpResponse2 response) {
        // This method always returns null, so callers get no result object whatever the server
        // sends back.
        return null;
    }

    @Override
    protected boolean shouldPrepare() {
        return false;
    }
}
