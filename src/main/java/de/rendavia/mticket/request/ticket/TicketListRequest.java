/*
 * Requests the ticket list by posting a RequestParams filter, serialized with the shared Gson, to
 * the ticket-list URL. The reply is read as a map whose "tickets" entry maps string keys to
 * Ticket2 objects. That inner map is stored through TicketStorageHelper, and its values are
 * returned as a list. The same filter object is kept so that a failed authentication step can go
 * on anonymously when the filter permits it.
 */
package de.rendavia.mticket.request.ticket;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.model.sync.RequestParams;
import de.rendavia.mticket.model.ticket.Ticket2;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;
import de.rendavia.mticket.storage.TicketStorageHelper;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * requests the ticket list and stores the received tickets
 * <p/>
 */
public final class TicketListRequest extends SignedJsonRequest {

    /**
     * Kept after serialization so that prepareAuthentication can ask it whether anonymous access
     * is allowed.
     */
    private RequestParams ticketFilter;

    private TicketListRequest(final Context context, final URL url, final String postBody, final RequestParams ticketFilter) {
        super(context, url, postBody);
        this.ticketFilter = ticketFilter;
    }

    public static TicketListRequest create(final Context context, final RequestParams ticketFilter) {
        // The filter is serialized once here. Later changes to the same RequestParams object do
        // not alter the body that was already built.
        final String postBody = GsonProvider.getGson().toJson(ticketFilter);
        final URL url = BackendManager.getInstance().getTicketListUrl();
        final TicketListRequest ticketRequest = new TicketListRequest(context, url, postBody, ticketFilter);

        return ticketRequest;
    }

    @Override
    protected boolean shouldPrepare() {
        return true;
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        List<Ticket2> tickets = new ArrayList<Ticket2>();
        // Every top-level member of the body is parsed as a map of Ticket2, although only the
        // "tickets" entry is used afterwards.
        Type typeOfHashMap = new TypeToken<HashMap<String, HashMap<String, Ticket2>>>() {
        }.getType();
        HashMap<String, HashMap<String, Ticket2>> parsedMap = GsonProvider.getGson().fromJson(httpResponse.getBody(), typeOfHashMap);
        // A null parse result or a missing tickets entry leaves the result as an empty list and
        // stores nothing.
        if (parsedMap != null) {
            final HashMap<String, Ticket2> ticketMap = parsedMap.get("tickets");
            if (ticketMap != null) {
                // Storing happens before the list is returned, so parsing a response also persists
                // its tickets.
                TicketStorageHelper.storeTickets(getContext(), ticketMap);
                tickets.addAll(ticketMap.values());
            }
        }
        // The result is never null. Its order follows HashMap iteration order, which is
        // unspecified.
        return tickets;
    }

    /**
     * If authentication preparation fails and the filter allows anonymous access, the request goes
     * on with the X-RenteRo-Anonymous header set. Otherwise a new ServiceException carrying only
     * the original message is thrown.
     */
    @Override
    protected void prepareAuthentication() throws ServiceException {
        try {
            super.prepareAuthentication();
        } catch (ServiceException e) {
            if (ticketFilter.isAnonymousAllowed()) {
                connection.addRequestProperty("X-RenteRo-Anonymous", "1");
            } else {
                throw new ServiceException(e.getMessage());
            }

        }
    }

}
