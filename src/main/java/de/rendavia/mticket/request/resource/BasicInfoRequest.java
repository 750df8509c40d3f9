/*
 * Asks the backend for its resource list by sending an empty JSON object to the resource-list URL
 * and decoding the reply into a ResourceListResponse.
 */
package de.rendavia.mticket.request.resource;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.resource.ResourceListResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * this request returns the resource list of the backend.
 * <p/>
 * 
 */
public final class BasicInfoRequest extends SignedJsonRequest {

	public BasicInfoRequest(final Context context) {
		super(context, BackendManager.getInstance().getResourceListUrl(), "{}");
	}

	@Override
	protected boolean shouldPrepare() {
		// No preparation step is requested, so this call goes out without whatever the base class
		// adds during preparation.
		return false;
	}

	@Override
	protected Object parseResponse(final HttpResponse2 httpResponse) {
		return GsonProvider.getGson().fromJson(httpResponse.getBody(), ResourceListResponse.class);
	}

}
