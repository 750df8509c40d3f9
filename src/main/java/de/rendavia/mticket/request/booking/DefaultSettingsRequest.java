/*
 * Sends a signed request to the backend's default-settings URL and decodes the reply into an
 * ItemsResponse, with preparation requested.
 */
package de.rendavia.mticket.request.booking;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.tconnect.ItemsResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * this request sends an empty JSON object as request body
 * and returns the default settings
 */
public final class DefaultSettingsRequest extends SignedJsonRequest {
    public DefaultSettingsRequest(final Context context) {
        // The body is a fixed literal, so every instance sends the same payload and only the URL
        // from BackendManager can differ.
        super(context, BackendManager.getInstance().getDefaultSettingsUrl(), "{}");
    }

    @Override
    protected boolean shouldPrepare() {
        return true;
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        return GsonProvider.getGson().fromJson(httpResponse.getBody(), ItemsResponse.class);
    }
}
