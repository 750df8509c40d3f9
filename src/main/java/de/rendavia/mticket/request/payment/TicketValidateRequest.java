/*
 * Serializes a PaymentQuery with the shared Gson instance, posts it to the backend payment-query
 * address and decodes the reply into a PaymentResponse.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.payment.PaymentQuery;
import de.rendavia.mticket.model.payment.PaymentResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class TicketValidateRequest extends SignedJsonRequest {

    public TicketValidateRequest(Context context, PaymentQuery body) {
        // The query is serialized at construction time, so later changes to the PaymentQuery
        // object are not sent.
        super(context, BackendManager.getInstance().getPaymentQueryUrl(), GsonProvider.getGson().toJson(body));
    }

    @Override
    protected Object parseResponse(HttpResponse2 response) {
        return GsonProvider.getGson().fromJson(response.getBody(), PaymentResponse.class);
    }

    @Override
    protected boolean shouldPrepare() {
        return true;
    }
}
