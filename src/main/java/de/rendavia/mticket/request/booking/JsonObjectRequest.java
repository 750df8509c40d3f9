package de.rendavia.mticket.request.booking;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.tconnect.RevokeResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * this request can be used to transfer arbitrary json objects to the server
 * <p/>
 */

public final class JsonObjectRequest extends SignedJsonRequest {
    public JsonObjectRequest(final Context context, @NonNull final JsonObject object) {
        // The object is sent exactly as its toString() renders it, without the shared Gson
        // settings; object must not be null.
        super(context, BackendManager.getInstance().getJsonObjectUrl(), object.toString());
    }

    @Override
    protected boolean shouldPrepare() {
        return true;
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        // Whatever object was sent, the reply is always read as RevokeResponse.
        return GsonProvider.getGson().fromJson(httpResponse.getBody(), RevokeResponse.class);
    }
}
