/*
 * Downloads the product catalog from the product-catalog URL, decodes it into a ProductCatalog and
 * returns its products as a list. StaticProductRequest uses this class as its fallback.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.product.ProductCatalog;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.util.ArrayList;

/**
 * this request returns the products of the product catalog
 * <p/>
 */
public final class ListResponseRequest extends SignedJsonRequest {

    @Override
    protected boolean shouldPrepare() {
        // As in DateModelRequest, preparation is declined, but Backend.reset() still runs each
        // time this check is made.
        BackendManager.getInstance();
        Backend.reset();
        return false;
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        final ProductCatalog productCatalog = GsonProvider.getGson().fromJson(httpResponse.getBody(), ProductCatalog.class);

        // Only the map values are kept, in the map's iteration order, and the keys are dropped. A
        // catalog without a products map yields null instead of an empty list.
        return productCatalog.getProducts() != null ? new ArrayList<>(productCatalog.getProducts().values()) : null;
    }

    public ListResponseRequest(final Context context) {
        super(context, BackendManager.getInstance().getProductCatalogUrl());
    }

}
