package de.rendavia.mticket.request.info;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.info.ServiceInfo;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

/**
 * Request used to fetch the service info.
 */
public final class ServiceInfoRequest extends SignedJsonRequest<ServiceInfo> {

    @Override
    protected final ServiceInfo parseResponse(HttpResponse2 httpResponse) {

        ServiceInfo serviceInfo = GsonProvider.getGson().fromJson(httpResponse.getBody(), ServiceInfo.class);

        return serviceInfo;
    }

    /**
     * Creates a new request instance.
     * 
     * @param context The Android context used to access preferences
     */
    public ServiceInfoRequest(Context context) {
        // The body is an explicit empty JSON object, the same one the two-argument constructor
        // sends.
        super(context, BackendManager.getInstance().getServiceInfoUrl(), "{}");
    }

    @Override
    protected final boolean shouldPrepare() {
        // Always prepared, whatever the login state.
        return true;
    }
}
