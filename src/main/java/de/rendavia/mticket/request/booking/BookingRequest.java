/*
 * Builds a signed JSON request to the backend's access-token URL. The body is an
 * AccessTokenRequest serialized by the shared Gson, and the reply body is read back into an
 * AccessTokenResponse.
 */
package de.rendavia.mticket.request.booking;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.booking.AccessTokenRequest;
import de.rendavia.mticket.model.booking.AccessTokenResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * this request returns an access token
 * <p/>
 */
public final class BookingRequest extends SignedJsonRequest {
    public BookingRequest(final Context context,
                          final AccessTokenRequest accessTokenRequest) {
        super(context, BackendManager.getInstance().getAccessTokenUrl(), GsonProvider.getGson().toJson(accessTokenRequest));
    }

    @Override
    protected boolean shouldPrepare() {
        // Returning true asks SignedJsonRequest to run its preparation step before this request is
        // sent.
        return true;
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        httpResponse.getStatus().getStatusCode();

        return GsonProvider.getGson().fromJson(httpResponse.getBody(), AccessTokenResponse.class);
    }
}
