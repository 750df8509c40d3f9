/*
 * Fetches the payment list from the backend payment-list address through the base constructor that
 * takes no body. The reply is decoded into a PaymentListResult with a Gson instance that routes
 * every BlockElement through FieldMapDeserializer.
 */
package de.rendavia.mticket.request.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.json.adapters.FieldMapDeserializer;
import de.rendavia.mticket.model.payment.PaymentListResult;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class TicketListRequest extends SignedJsonRequest {

    public TicketListRequest(Context context) {
        super(context, BackendManager.getInstance().getPaymentListUrl());
    }

    @Override
    protected Object parseResponse(HttpResponse2 response) {
        // create proper GSON adapter
        final Gson GSON = new GsonBuilder()
                .registerTypeAdapter(BlockElement.class, new FieldMapDeserializer())
                .create();

        return GSON.fromJson(response.getBody(), PaymentListResult.class);
    }

    @Override
    protected boolean shouldPrepare() {
        return true;
    }
}
