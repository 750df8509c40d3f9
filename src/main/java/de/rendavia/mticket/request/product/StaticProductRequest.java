/*
 * Fetches the product catalog through EncryptedGetRequest from a language-specific static URL. It
 * returns the products as a list, parsed the same way as in ListResponseRequest. Its fallback is a
 * ListResponseRequest built on the same context.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;
import android.support.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.product.ProductCatalog;
import de.rendavia.mticket.request.EncryptedGetRequest;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.util.ArrayList;

/**
 * this request returns the products of the static product catalog
 * <p/>
 */
public final class StaticProductRequest extends EncryptedGetRequest {

	@Override
	public SignedJsonRequest getFallbackRequest() {
		return new ListResponseRequest(getContext());
	}

	@Override
	protected Object parseResponse(final HttpResponse2 httpResponse) {
		final ProductCatalog productCatalog = GsonProvider.getGson().fromJson(httpResponse.getBody(), ProductCatalog.class);

		// Keys of the products map are discarded. A missing products map gives null, not an empty
		// list.
		return productCatalog.getProducts() != null ? new ArrayList<>(productCatalog.getProducts().values()) : null;
	}

	public StaticProductRequest(@NonNull final Context context) {
		// The language is resolved from the passed context before the superclass exists, which is
		// why the static helper takes the context as an argument.
		super(context, BackendManager.getInstance().getStaticProductUrl(getCustomerLanguage(context)));
	}

	@Override
	protected boolean shouldPrepare() {
		return false;
	}

	@NonNull
	@Override
	protected String getRequestName() {
		return "RenteRoStaticProductRequest";
	}
}
