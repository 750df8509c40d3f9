package de.rendavia.mticket.request.info;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.model.customer.BalanceInfo;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * The class {@link BalanceRequest} prepares an HTTP request for the balance
 * information service.
 */
public final class BalanceRequest extends SignedJsonRequest<BalanceInfo> {

    /**
     * Set only in shouldPrepare, and false until that runs.
     */
    private boolean enabled;

    /**
     * Creates an authenticated request for the balance service.
     * 
     * @param context The Android context used to access preferences
     */
    public BalanceRequest(Context context) {
        super(context, BackendManager.getInstance().getBalanceUrl(), "{}");
    }

    /**
     * Remembers whether credentials are stored, so the parsed balance can carry it.
     * 
     * @return true if credentials are stored
     */
    @Override
    protected final boolean shouldPrepare() {
        // Recomputed on every call. It is cached so that the parsed balance reports the state at
        // preparation time, not at parse time.
        enabled = LoginHelper.hasCredentials(getContext());
        return enabled;
    }

    @Override
    protected final BalanceInfo parseResponse(HttpResponse2 httpResponse) {
        BalanceInfo balance = GsonProvider.getGson().fromJson(httpResponse.getBody(), BalanceInfo.class);
        balance.setEnabled(enabled);
        return balance;
    }
}
