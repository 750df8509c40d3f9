/*
 * Serializes a ReceiptRequestBody with the shared Gson, sends it as a signed request to the
 * receipt URL and decodes the reply into a ReceiptResponse.
 */
package de.rendavia.mticket.request.receipt;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.receipt.ReceiptRequestBody;
import de.rendavia.mticket.model.receipt.ReceiptResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * this request sends the receipt data to the server
 * <p/>
 */
public final class SendRequest extends SignedJsonRequest {
    public SendRequest(final Context context, final ReceiptRequestBody requestBody) {
        super(context, BackendManager.getInstance().getReceiptUrl(), GsonProvider.getGson().toJson(requestBody));
    }

    @Override
    protected boolean shouldPrepare() {
        // Preparation is requested on every call, whatever the login state, unlike in
        // ProfileUpdateRequest.
        return true;
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        return GsonProvider.getGson().fromJson(httpResponse.getBody(), ReceiptResponse.class);
    }
}
