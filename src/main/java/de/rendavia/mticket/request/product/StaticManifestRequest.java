/*
 * Fetches the manifest through EncryptedGetRequest from a URL chosen by the customer's language.
 * It decodes the reply into a Manifest with yyyy-MM-dd dates, the same way DateModelRequest does.
 * When a fallback is requested, it returns a DateModelRequest built on the same context.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.manifest.Manifest;
import de.rendavia.mticket.request.EncryptedGetRequest;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * this request returns the current manifest content
 * <p/>
 */

public final class StaticManifestRequest extends EncryptedGetRequest {

	@Override
	public SignedJsonRequest getFallbackRequest() {
		// The fallback is a plain signed request to the manifest URL, with no language in it.
		return new DateModelRequest(getContext());
	}

	@Override
	protected Object parseResponse(final HttpResponse2 httpResponse) {
		final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
		return gson.fromJson(httpResponse.getBody(), Manifest.class);
	}

	@NonNull
	@Override
	protected String getRequestName() {
		return "RenteRoStaticManifestRequest";
	}

	@Override
	protected boolean shouldPrepare() {
		return false;
	}

	public StaticManifestRequest(@NonNull final Context context) {
		// getCustomerLanguage is called statically with the constructor's context because no
		// instance exists until super returns.
		super(context, BackendManager.getInstance().getStaticManifestUrl(getCustomerLanguage(context)));
	}
}
