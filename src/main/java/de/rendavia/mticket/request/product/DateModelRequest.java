/*
 * Fetches the manifest from the manifest URL through the base constructor that takes no body, and
 * decodes the reply into a Manifest with yyyy-MM-dd dates.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.manifest.Manifest;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * this request returns the manifest content
 * <p/>
 */
public final class DateModelRequest extends SignedJsonRequest {

    @Override
    protected boolean shouldPrepare() {
        // Gets the BackendManager singleton and calls Backend.reset() before returning false, so
        // every call of this check has that side effect even though preparation is skipped.
        BackendManager.getInstance();
        Backend.reset();
        return false;
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        // A dedicated Gson is built for each response so that Manifest dates parse from day-only
        // strings, instead of using GsonProvider.
        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        return gson.fromJson(httpResponse.getBody(), Manifest.class);
    }

    public DateModelRequest(final Context context) {
        super(context, BackendManager.getInstance().getManifestUrl());
    }
}
