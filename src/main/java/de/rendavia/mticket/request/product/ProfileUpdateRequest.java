/*
 * Posts ShopTrackingData, serialized with the shared Gson, to the product-relation URL and decodes
 * the answer into a ProductRelation.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.product.ProductRelation;
import de.rendavia.mticket.model.product.ShopTrackingData;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public final class ProfileUpdateRequest extends SignedJsonRequest {
    public ProfileUpdateRequest(final Context context, final ShopTrackingData shopTrackingData) {
        super(context, BackendManager.getInstance().getProductRelationUrl(), GsonProvider.getGson().toJson(shopTrackingData));
    }

    @Override
    protected boolean shouldPrepare() {
        // Preparation runs only when LoginHelper reports a logged-in user for this context. When
        // no user is logged in, the request is sent without that step.
        return LoginHelper.isLoggedIn(getContext());
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        final Object returnObj;

        // A null response goes straight to a null result, without its body being read.
        if (httpResponse == null) {
            returnObj = null;
        } else {
            returnObj = GsonProvider.getGson().fromJson(httpResponse.getBody(), ProductRelation.class);
        }

        return returnObj;
    }
}
