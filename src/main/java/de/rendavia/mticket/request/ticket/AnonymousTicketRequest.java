package de.rendavia.mticket.request.ticket;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.model.sync.SyncRequest;
import de.rendavia.mticket.model.sync.SyncResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.net.URL;

/**
 * falls back to an anonymous request if authentication fails and the request allows it
 * <p/>
 */
public final class AnonymousTicketRequest extends SignedJsonRequest {

    /**
     * The same object that was sent as the body; it also decides whether the anonymous fallback is
     * allowed.
     */
    private SyncRequest anonymousPolicy;

    private AnonymousTicketRequest(final Context context, final URL url, final String postBody, final SyncRequest anonymousPolicy) {
        super(context, url, postBody);
        this.anonymousPolicy = anonymousPolicy;
    }

    /**
     * Serializes requestParams as the body and keeps it, so the body and the anonymous rule always
     * come from one object.
     */
    public static AnonymousTicketRequest create(final Context context, final SyncRequest requestParams) {
        final String postBody = GsonProvider.getGson().toJson(requestParams);
        final URL url = BackendManager.getInstance().getAnonymousTicketUrl();
        final AnonymousTicketRequest ticketRequest = new AnonymousTicketRequest(context, url, postBody, requestParams);

        return ticketRequest;
    }

    @Override
    protected boolean shouldPrepare() {
        return true;
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        return GsonProvider.getGson().fromJson(httpResponse.getBody(), SyncResponse.class);
    }

    /**
     * If authentication preparation fails and the sync request allows anonymous access, the
     * request goes on with the X-RenteRo-Anonymous header set instead of failing. Otherwise a new
     * ServiceException carrying only the original message is thrown.
     */
    @Override
    protected void prepareAuthentication() throws ServiceException {
        try {
            super.prepareAuthentication();
        } catch (ServiceException e) {
            if (anonymousPolicy.isAnonymousAllowed()) {
                connection.addRequestProperty("X-RenteRo-Anonymous", "1");
            } else {
                throw new ServiceException(e.getMessage());
            }

        }
    }

}
