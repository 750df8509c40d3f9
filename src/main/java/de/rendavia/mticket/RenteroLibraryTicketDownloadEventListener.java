package de.rendavia.mticket;

/** Told of each ticket template download and when all are done. */
public interface RenteroLibraryTicketDownloadEventListener {

    void onTicketDownloadStarted(String ticketId);

    void onTicketDownloadFinished(String ticketId);

    void onTicketDownloadFailed(String ticketId, int statusCode);

    void onAllTicketDownloadsFinished();
}
