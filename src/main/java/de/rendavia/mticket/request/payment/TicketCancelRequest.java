/*
 * Posts a payment's id to the backend payment default-set address and decodes the reply into a
 * PaymentDefaultSet. The Payment passed in is held from construction until parseResponse, which
 * attaches it to the decoded result.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentDefaultSet;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class TicketCancelRequest extends SignedJsonRequest {

    private Payment model;

    public TicketCancelRequest(Context context, Payment model) {
        super(context, BackendManager.getInstance().getPaymentDefaultSetUrl(), idBody(model));
        this.model = model;
    }

    /**
     * Only the id is sent, so a numeric id of 42 yields {"id":42}. The item must be non-null.
     */
    private static String idBody(Payment item) {
        JsonObject body = new JsonObject();
        body.addProperty("id", item.getId());
        return body.toString();
    }

    @Override
    protected Object parseResponse(HttpResponse2 response) {
        PaymentDefaultSet result = GsonProvider.getGson().fromJson(response.getBody(), PaymentDefaultSet.class);
        // Gson returns null for an empty body, so the payment is attached only to a real result
        // and a null result passes through.
        if (result != null) {
            result.setPayment(model);
        }

        return result;
    }

    @Override
    protected boolean shouldPrepare() {
        return true;
    }
}
