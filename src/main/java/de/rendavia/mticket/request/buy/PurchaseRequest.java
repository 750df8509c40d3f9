package de.rendavia.mticket.request.buy;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.model.buy.BuyRequest;
import de.rendavia.mticket.model.buy.ProductBuyInfo;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;
import de.rendavia.mticket.storage.TicketStorageHelper;

/**
 * This request is used to commit a purchase.
 */
public final class PurchaseRequest extends SignedJsonRequest<ProductBuyInfo> {

    /**
     * Creates a new request instance.
     * 
     * @param context The Android context used to access preferences
     * @param buyRequest The BuyRequest instance to be used as request body
     */
    public PurchaseRequest(Context context, BuyRequest buyRequest) {
        // The serialized BuyRequest becomes the signed POST body.
        super(context, BackendManager.getInstance().getBuyUrl(), GsonProvider.getGson().toJson(buyRequest));
    }

    @Override
    protected final boolean shouldPrepare() {
        return true;
    }

    @Override
    protected final void prepareAuthentication() throws ServiceException {
        // For USER_PASSWORD the purchase must be confirmed before any credentials are applied.
        // Other auth types skip this check.
        if (LoginHelper.getAuthType(getContext()) == MobileShopAuthType.USER_PASSWORD
                && !LoginHelper.isConfirmedPurchase(getContext())) {
            throw new ServiceException("User has not confirmed purchase");
        }
        super.prepareAuthentication();
    }

    @Override
    protected final ProductBuyInfo parseResponse(HttpResponse2 httpResponse) {

        ProductBuyInfo response = GsonProvider.getGson().fromJson(httpResponse.getBody(), ProductBuyInfo.class);

        // Tickets are stored before returning, so they are kept even if the caller discards the
        // result. A response without data stores nothing.
        if (response.getData() != null) {
            // Save Ticket to Ticket List
            TicketStorageHelper.storeTickets(getContext(), response.getData().getTickets());
        }

        return response;
    }
}
