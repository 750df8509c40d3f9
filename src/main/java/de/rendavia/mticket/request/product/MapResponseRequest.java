/*
 * Fetches ticket parameters from the ticket-parameters URL and decodes the body as a map from
 * string keys to TicketParameters. Parsing goes through a TypeToken so that Gson keeps the generic
 * value type. A body Gson cannot parse into that type is logged and replaced by an empty map
 * instead of raising an exception.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * this request returns a map of ticket parameters.
 * <p/>
 */
public final class MapResponseRequest extends SignedJsonRequest {
    public MapResponseRequest(final Context context) {
        super(context, BackendManager.getInstance().getTicketParametersUrl());
    }

    @Override
    protected boolean shouldPrepare() {
        return false;
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        return parseResponseMap(httpResponse);
    }

    private Map<String, TicketParameters> parseResponseMap(final HttpResponse2 httpResponse) {
        // The anonymous TypeToken subclass captures Map<String, TicketParameters> at runtime. A
        // plain Map.class would lose the TicketParameters value type.
        final Type type = new TypeToken<Map<String, TicketParameters>>() {
        }.getType();

        Map<String, TicketParameters> valueMap;
        try {
            valueMap = GsonProvider.getGson().fromJson(httpResponse.getBody(), type);
        } catch (JsonParseException e) {
            LogCat.e(TAG4,
                     "createResponseObject:" + e.getClass().getSimpleName() + e.getMessage());
            // Only JsonParseException is caught. The fallback is a new empty HashMap, so the
            // caller gets an empty map when the body does not fit this type.
            valueMap = new HashMap<String, TicketParameters>();
        }

        return valueMap;
    }
}
