/*
 * Posts a caller-supplied JSON object as the signed body to the settings URL and parses the reply
 * into SettingsInfo.
 */
package de.rendavia.mticket.request.info;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.model.customer.SettingsInfo;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class SettingsRequest extends SignedJsonRequest<SettingsInfo> {

    @Override
    protected final SettingsInfo parseResponse(HttpResponse2 httpResponse) {

        SettingsInfo settings = GsonProvider.getGson().fromJson(httpResponse.getBody(), SettingsInfo.class);

        return settings;
    }

    /**
     * The body is serialised once here, so later changes to the JsonObject are not sent.
     */
    public SettingsRequest(Context context, JsonObject body) {
        super(context, BackendManager.getInstance().getSettingsUrl(), body.toString());
    }

    @Override
    protected final boolean shouldPrepare() {
        // Returns true only when login credentials are stored.
        return LoginHelper.hasCredentials(getContext());
    }
}
