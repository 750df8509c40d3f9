/*
 * Posts a cart price request as signed JSON to the cart URL and parses the reply into a
 * CartPriceResponse. The integer mode set in the constructor drives both shouldPrepare and
 * prepareAuthentication, so the same cart can be sent anonymously, with credentials set through
 * setCredentials, or with the login type the app is configured for.
 */
package de.rendavia.mticket.request.cart;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.model.cart.CartPriceRequest;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.cart.CartVoucher;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

public class ConfirmRequest extends SignedJsonRequest<CartPriceResponse> {

    private static final String TAG5 = ConfirmRequest.class.getSimpleName();

    private final CartPriceRequest request;

    private int mode;

    @Override
    protected final CartPriceResponse parseResponse(HttpResponse2 httpResponse) {

        CartPriceResponse cartResponse = GsonProvider.getGson().fromJson(httpResponse.getBody(), CartPriceResponse.class);

        return cartResponse;
    }

    /**
     * The cart is serialised into the body here, so later changes to cartRequest do not alter what
     * is sent, though the object is still kept for the anonymous confirmation check.
     */
    public ConfirmRequest(Context context, CartPriceRequest cartRequest, int mode) {
        super(context, BackendManager.getInstance().getCartUrl(), GsonProvider.getGson().toJson(cartRequest));

        this.mode = mode;
        // A mode of -1 becomes 1 if any voucher is valid, e.g. mode -1 with one valid voucher
        // gives 1; with none it stays -1 and shouldPrepare returns false.
        if (cartRequest.getCart().hasVouchers()) {
            for (CartVoucher voucher : cartRequest.getCart().getVouchers()) {
                if (voucher.isValid()) {
                    if (this.mode == -1) {
                        this.mode = 1;
                    }
                }
            }
        }

        request = cartRequest;

    }

    @Override
    protected final boolean shouldPrepare() {

        // Mode 0 depends on the login type: for anonymous, true unless the anonymous type is
        // "active_ask"; otherwise true only when logged in. Modes 1 to 4 are always true.
        switch (mode) {
        case 0:
            switch (LoginHelper.getAuthType(getContext())) {
            case ANONYMOUS:
                return !"active_ask".equals(AppSyncHelper.getAnonymousType(getContext()));
            default:
                return LoginHelper.isAuthenticated(getContext());
            }
        case 1:
            return true;
        case 2:
            return true;
        case 3:
            return true;
        case 4:
            return true;
        default:
            return false;
        }
    }

    @Override
    protected final void prepareAuthentication() throws ServiceException {
        // Mode 2 sends only the anonymous header, and mode 3 requires setCredentials to have been
        // called, or a ServiceException is thrown.
        if (mode == 2) {
            applyAnonymousHeader();
        } else if (mode == 3) {
            applyStoredCredentials();
        } else {
            // An anonymous user in "active_ask" mode must have confirmed the cart before the base
            // authentication runs.
            if (LoginHelper.getAuthType(getContext()) == MobileShopAuthType.ANONYMOUS) {
                if ("active_ask".equals(AppSyncHelper.getAnonymousType(getContext()))) {
                    if (!request.getCart().isAnonymousConfirmed()) {
                        throw new ServiceException("Anonymous confirmation required");
                    }
                }
            }
            super.prepareAuthentication();
        }
    }
}
