/*
 * Callbacks of a ticket sync: its end, with whether anything changed, or its failure status, and
 * the start, end, failure or stop of the ticket meta download.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

/** Told of the steps of a ticket sync. */
public interface RenteroLibraryTicketSyncEventListener2 {

    void onTicketSyncFinished(boolean changed);

    void onTicketSyncFailed(HttpResponseStatus status);

    void onTicketMetaDownloadStarted(int count);

    void onTicketMetaDownloadFinished(List<String> ticketIds);

    void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> ticketIds);

    void onTicketMetaDownloadStopped();
}
