/*
 * Deletes all stored tickets on a background thread after telling the ticket sync and download
 * services to stop, then asks the backend to check the account.
 */
package de.rendavia.mticket.ui.util;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.storage.TicketDao;

/**
 * Reset data.
 */
public final class ResetDataTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public ResetDataTask(final Context ctx) {
        this.context = ctx;
    }

    @Override
    protected Void doInBackground(final Void... voids) {
        // stop running services before deleting
        TicketSyncService.stop(context);
        TicketDownloadService.stop(context);

        // delete all entries
        final TicketDao ticketDao = new TicketDao(context, DatabaseProvider.getInstance(context));
        // The clear runs only after both stop calls have been issued.
        ticketDao.clearTable();

        BackendManager.getInstance().checkAccount();

        return null;
    }
}
