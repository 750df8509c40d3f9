/*
 * Looks up a user by posting a one-field JSON body to the backend user address and decodes the
 * reply into a UserResponse. It opts out of the base class's prepare step.
 */
package de.rendavia.mticket.request.account;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.account.UserResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class UserRequest extends SignedJsonRequest {

    public UserRequest(Context context, String username) {
        super(context, BackendManager.getInstance().getUserUrl(), usernameBody(username));
    }

    /**
     * Builds the body with Gson's JsonObject so the name is escaped as a JSON string. For "user1"
     * the result is {"username":"user1"}.
     */
    private static String usernameBody(String username) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        return body.toString();
    }

    @Override
    protected Object parseResponse(HttpResponse2 response) {
        return GsonProvider.getGson().fromJson(response.getBody(), UserResponse.class);
    }

    @Override
    protected boolean shouldPrepare() {
        // Unlike ConfigRequest and LoginRequest, this request returns false here and skips the
        // prepare step.
        return false;
    }
}
