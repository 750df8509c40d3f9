/*
 * Sends a caller-built JSON object to the backend login address and decodes the reply into a
 * PasswordChangeResult with the shared Gson instance.
 */
package de.rendavia.mticket.request.account;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.account.PasswordChangeResult;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class LoginRequest extends SignedJsonRequest {

    public LoginRequest(Context context, JsonObject register) {
        // The register object is sent as the compact JSON produced by its toString(). It must be
        // non-null, because the call is made on it directly.
        super(context, BackendManager.getInstance().getLoginUrl(), register.toString());
    }

    @Override
    protected Object parseResponse(HttpResponse2 response) {
        return GsonProvider.getGson().fromJson(response.getBody(), PasswordChangeResult.class);
    }

    @Override
    protected boolean shouldPrepare() {
        return true;
    }
}
