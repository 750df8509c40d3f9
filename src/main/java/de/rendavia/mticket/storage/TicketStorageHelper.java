package de.rendavia.mticket.storage;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ErrorReporter;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.NameValuePair;
import de.rendavia.mticket.model.log.ActionEvent;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket2;
import de.rendavia.mticket.model.ticket.TicketInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/**
 * Helper class for handling of ticket storage processes
 */
public class TicketStorageHelper {

    private static final String TAG = TicketStorageHelper.class.getSimpleName();

    private TicketStorageHelper() {
        // private constructor, static methods only
    }

    /**
     * Store tickets +meta info +template info to database. Key for map: purchase ID of ticket
     * values.
     */
    public static void storeTickets(Context context, Map<String, Ticket2> tickets) {
        // A null map stores nothing.
        if (tickets != null) {
            TicketDao ticketDao = new TicketDao(context,
                    DatabaseProvider.getInstance(context));
            TicketMetaDao metaDao = new TicketMetaDao(context,
                    DatabaseProvider.getInstance(context));
            // Every ticket and meta in this call is stamped with the backend that is current when
            // the call starts.
            String backendKey = BackendManager.getInstance().getBackendKey();

            for (Map.Entry<String, Ticket2> item : tickets.entrySet()) {
                try {
                    Ticket2 ticket = item.getValue();
                    // The map key replaces any purchase id already set on the ticket.
                    ticket.setPurchaseId(item.getKey()); // the map key is the purchase id
                    ticket.setBackendKey(backendKey);

                    // store the ticket
                    ticketDao.insert(ticket);
                    // now store the meta info + template info
                    BaseTicketMeta ticketMeta = ticket.getMeta();
                    TicketInfo ticketInfo = ticket.getTicketInfo();
                    boolean hasTicketInfo = ticketInfo != null;

                    if (ticketMeta != null) { // no meta info -> nothing to store
                        ticketMeta.setBackendKey(backendKey);

                        // The meta's template flag records whether ticket info came with this
                        // ticket.
                        ticketMeta.setTemplate(hasTicketInfo);
                        metaDao.insert(ticketMeta);
                    }

                    // The download confirmation is both sent as an event and passed to
                    // ErrorReporter, and only when ticket info is present.
                    if (hasTicketInfo) { // Ticket Template successfully downloaded

                        ActionEvent event = new ActionEvent();
                        event.setAction("ticket_download_confirm");
                        event.setDescription(
                                "Ticket " + ticketInfo.getPurchaseId() + " wurde erfolgreich heruntergeladen.");

                        event.addParameter(new NameValuePair("ticket_id",
                                ticketInfo.getPurchaseId()));

                        event.send();
                        ErrorReporter.send(context, event);
                    }
                } catch (RuntimeException e) {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    e.printStackTrace(printWriter);
                    printWriter.flush();

                    ErrorReporter.send(context, ErrorReporter.createEvent(item.getKey(),
                            e.getClass().getSimpleName() + " in TicketStorageHelper.storeTickets(). Message: "
                                    + e.getMessage() + " StackTrace: " + stringWriter.toString()));

                    throw e;
                }
            }
        }
    }

    /**
     * Delete ticket templates from database.
     * 
     * @param metaInfos
     *            meta object(s) of the ticket(s) whose template we want to delete
     */
    public static void deleteTemplates(Context context, List<BaseTicketMeta> metaInfos) {
        // Only the template is deleted, the meta info remains and is marked as without template
        if (metaInfos != null) {
            // Template columns in "ticket" are cleared first. Then each meta is flagged as having
            // no template and saved.
            TicketDao ticketDao = new TicketDao(context,
                    DatabaseProvider.getInstance(context));
            ticketDao.deleteTemplates(metaInfos);

            TicketMetaDao metaDao = new TicketMetaDao(context,
                    DatabaseProvider.getInstance(context));

            for (BaseTicketMeta ticketMetaInfo : metaInfos) {
                LogCat.v(TAG,
                        "Deleting TicketTemplate of TicketId " + ticketMetaInfo.getPurchaseId());
                // This changes the caller's meta objects in place before they are saved.
                ticketMetaInfo.setTemplate(false);
            }
            metaDao.saveAll(metaInfos);
        }
    }

}
