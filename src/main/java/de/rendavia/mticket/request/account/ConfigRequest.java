/*
 * Posts an empty JSON object to the backend config address and decodes the reply into a
 * PasswordChangeResponse with the shared Gson instance.
 */
package de.rendavia.mticket.request.account;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.account.PasswordChangeResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class ConfigRequest extends SignedJsonRequest {

    public ConfigRequest(Context context) {
        // The body is the literal "{}", an empty JSON object, so this request sends no parameters.
        super(context, BackendManager.getInstance().getConfigUrl(), "{}");
    }

    @Override
    protected Object parseResponse(HttpResponse2 response) {
        return GsonProvider.getGson().fromJson(response.getBody(), PasswordChangeResponse.class);
    }

    @Override
    protected boolean shouldPrepare() {
        // Returning true opts this request into the base class's prepare step.
        return true;
    }
}
