/*
 * Sends a BookingStatusRequestBody, serialized to JSON by the shared Gson, to the backend's
 * booking-status URL and maps the reply body onto a BookingStatusResponse.
 */
package de.rendavia.mticket.request.booking;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.booking.BookingStatusRequestBody;
import de.rendavia.mticket.model.booking.BookingStatusResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class BookingStatusRequest extends SignedJsonRequest {

    public BookingStatusRequest(Context context, BookingStatusRequestBody request) {
        super(context, BackendManager.getInstance().getBookingStatusUrl(), GsonProvider.getGson().toJson(request));
    }

    @Override
    protected boolean shouldPrepare() {
        // Unlike the access-token request, this one asks the base class to skip its preparation
        // step.
        return false;
    }

    @Override
    protected Object parseResponse(HttpResponse2 httpResponse) {
        return GsonProvider.getGson().fromJson(httpResponse.getBody(), BookingStatusResponse.class);
    }
}
