/*
 * Serializes a PaymentAddBody with the shared Gson instance, posts it to the backend payment-add
 * address and decodes the reply into a PaymentAddResponse.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.payment.PaymentAddBody;
import de.rendavia.mticket.model.payment.PaymentAddResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class TicketOrderRequest extends SignedJsonRequest {

    public TicketOrderRequest(Context context, PaymentAddBody body) {
        // The body is serialized at construction time, so later changes to the PaymentAddBody
        // object are not sent.
        super(context, BackendManager.getInstance().getPaymentAddUrl(), GsonProvider.getGson().toJson(body));
    }

    @Override
    protected Object parseResponse(HttpResponse2 response) {
        return GsonProvider.getGson().fromJson(response.getBody(), PaymentAddResponse.class);
    }

    @Override
    protected boolean shouldPrepare() {
        return true;
    }
}
