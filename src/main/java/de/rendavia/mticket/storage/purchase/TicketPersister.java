/*
 * Writes one log entry per purchase, with kind 3 and the request serialised by Gson as its
 * arguments, flushed at once.
 */
package de.rendavia.mticket.storage.purchase;

import android.content.Context;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.buy.BuyRequest;
import de.rendavia.mticket.storage.log.ActionLogEntry;
import de.rendavia.mticket.storage.log.ActionLogger;

/**
 * Keeps a completed purchase (what was bought) in the library's action log.
 */
public class TicketPersister {

    private final ActionLogger logger;

    public TicketPersister(Context context, DatabaseProvider databaseProvider) {
        logger = new ActionLogger(context, databaseProvider);
    }

    public void save(BuyRequest buyRequest) {
        // getAsJsonObject throws IllegalStateException if the request does not serialise to a JSON
        // object, for instance when it is null.
        logger.insert(new ActionLogEntry(3, "purchase", null,
                GsonProvider.getGson().toJsonTree(buyRequest).getAsJsonObject(), null));
        logger.flush();
    }
}
