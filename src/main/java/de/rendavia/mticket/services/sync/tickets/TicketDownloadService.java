package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ConnectivityUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.sync.RequestParams;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket2;
import de.rendavia.mticket.model.ticket.TicketReference;
import de.rendavia.mticket.request.ticket.TicketListRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.log.LogService;
import de.rendavia.mticket.storage.TicketDao;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.storage.TicketStorageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background service to download ticket-templates in batch mode (one by one).
 *
 */

public class TicketDownloadService extends BaseHttpService {
    /**
     * extra key for the ticket's identifier if the background thread runs for tickets
     */
    public static final String TICKET_ID = "ticket_id";
    /**
     * service result: download of all tickets has finished
     */
    public static final int RESULT_ALL_TICKETS_FINISHED = 2;
    /**
     * TAG is also the service name given to the base class.
     */
    public static final String TAG = TicketDownloadService.class.getSimpleName();
    private final static String TICKET_IDS_TO_DOWNLOAD = "ticket_ids_to_download";
    /**
     * The intent is kept so that stop() can reach the running service. It is cleared in onDestroy,
     * and stop() does nothing while it is null.
     */
    private static Intent sIntent;
    private static long sTimestampStart;
    protected CountDownLatch mLatch;
    protected TicketMetaDao mMetaPeer;
    protected TicketListRequest mTicketRequest;

    public TicketDownloadService() {
        super(TAG);
    }

    /**
     * Starts the TicketDownloadService to download the tickets-templates<br>
     * from the backend for the ticket meta-information stored in the local database.
     *
     * @param context the context
     * @param receiver optional ResultReceiver
     * @param ticketIdList optional list of ticketIds that should be downloaded or null for all tickets
     * @return true if started service or false if the service is already running
     */
    public static boolean start(Context context, ResultReceiver receiver, ArrayList<String> ticketIdList) {
        // Returns false without using the receiver when the service is already running. An empty
        // ticketIdList is treated like null: the extra is left out, and every meta without a
        // template is selected.
        boolean started = false;
        if (!TicketDownloadService.isRunning(context)) {
            sTimestampStart = System.currentTimeMillis();
            sIntent = new Intent(context, TicketDownloadService.class);
            sIntent.putExtra("result_receiver", receiver);
            if (ticketIdList != null && ticketIdList.size() > 0) {
                sIntent.putStringArrayListExtra(TICKET_IDS_TO_DOWNLOAD, ticketIdList);
            }
            context.startService(sIntent);
            started = true;
        }
        return started;
    }

    /**
     * Starts the TicketDownloadService to download the tickets-templates<br>
     * from the backend for the ticket meta-information stored in the local database.
     *
     * @param context the context
     * @param receiver optional ResultReceiver
     * @return true if started service or false if the service is already running
     */
    public static boolean start(Context context, ResultReceiver receiver) {
        return TicketDownloadService.start(context, receiver, null);
    }

    /**
     * Checks if the TicketDownloadService is running.
     *
     * @param context the context
     * @return <code>true</code> if running, otherwise <code>false</code>
     */
    public static boolean isRunning(Context context) {
        // BaseHttpService compares the full class name, not TAG (the simple name)
        return isRunning(context, TicketDownloadService.class.getName());
    }

    /**
     * Stops the TicketDownloadService.
     *
     * @param context the context
     */
    public static void stop(Context context) {
        if (sIntent != null) {
            context.stopService(sIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMetaPeer = new TicketMetaDao(getApplicationContext(), mDatabaseProvider);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }



    @Override
    protected void handleIntent(Intent intent) throws Exception {
        // Expired templates are deleted before anything is selected for download. Both selections
        // skip expired metas, so a template deleted here is not fetched again in the same run.
        List<BaseTicketMeta> allMetas = mMetaPeer.getAllForBackend();

        List<BaseTicketMeta> ticketsToDelete = getExpiredTicketTemplates(allMetas);
        TicketStorageHelper.deleteTemplates(this, ticketsToDelete);
        BackendManager.getInstance();
        Backend.initialize();
        List<TicketReference> ticketsToDownload;
        if (intent.hasExtra(TICKET_IDS_TO_DOWNLOAD)) {
            List<String> ticketIdList = intent.getStringArrayListExtra(TICKET_IDS_TO_DOWNLOAD);
            ticketsToDownload = getTicketsToDownload(allMetas, ticketIdList);
        } else {
            ticketsToDownload = getTicketsToDownload(allMetas);
        }
        downloadTicketTemplates(ticketsToDownload, intent);
    }

    /**
     * A null list gives an empty result. Only metas that have a template and whose template has
     * expired are returned.
     */
    protected List<BaseTicketMeta> getExpiredTicketTemplates(List<BaseTicketMeta> allMetas) {
        List<BaseTicketMeta> ticketsToDelete = new ArrayList<>();
        if (allMetas != null) {
            for (BaseTicketMeta meta : allMetas) {
                if(meta.hasTemplate() && meta.isTemplateExpired(this)) {
                    ticketsToDelete.add(meta);
                }
            }
        }
        return ticketsToDelete;
    }

    /**
     * A null list is a no-op. Content is cleared by purchase id together with backend key.
     */
    protected void deleteAztecContent(List<BaseTicketMeta> ticketsToDelete) {
        if (ticketsToDelete != null) {
            TicketDao ticketPeer = new TicketDao(getApplicationContext(), mDatabaseProvider);
            for (BaseTicketMeta meta : ticketsToDelete) {
                ticketPeer.clearAztecContent(meta.getPurchaseId(), meta.getBackendKey());
            }
        }
    }

    /**
     * Listed metas are selected even if they already have a template, as long as it has not
     * expired. Ids with no matching local meta are ignored.
     */
    private List<TicketReference> getTicketsToDownload(List<BaseTicketMeta> allMetas, List<String> ticketIdList) {
        List<TicketReference> newTicketIds = new ArrayList<>();
        if (allMetas != null) {
            for (BaseTicketMeta meta : allMetas) {
                if (ticketIdList.contains(meta.getPurchaseId())) {
                    if(!meta.isTemplateExpired(this)) {
                            // download template
                        newTicketIds.add(meta.getTicketIdentifier());
                    }
                }
            }
        }
        return newTicketIds;
    }

    /**
     * Gets a list of all tickets, where there is no template yet.
     *
     * @return list with unique ticket identifiers
     */
    protected List<TicketReference> getTicketsToDownload(List<BaseTicketMeta> allMetas) {
        List<TicketReference> newTicketIds = new ArrayList<>();
        if(allMetas != null) {
            for(BaseTicketMeta meta : allMetas) {
                if(!meta.hasTemplate() && !meta.isTemplateExpired(this)) {
                    newTicketIds.add(meta.getTicketIdentifier());
                }
            }
        }
        return newTicketIds;
    }

    /**
     * Creates a {@link TicketTemplateTask} for each ticket and executes them with a thread pool.
     *
     */
    protected void downloadTicketTemplates(List<TicketReference> newTicketIds, final Intent intent) {
        // The latch is sized to the task count. With an empty list, await returns at once,
        // LogService is not started, and RESULT_ALL_TICKETS_FINISHED is still sent.
        mLatch = new CountDownLatch(newTicketIds.size());
        // The pool size comes from ConnectivityUtils.getThreadCount.
        final ExecutorService executor = Executors.newFixedThreadPool(ConnectivityUtils.getThreadCount(this));

        for (TicketReference ticketIdentifier : newTicketIds) {
            executor.execute(new TicketTemplateTask(ticketIdentifier, intent));
        }

        try {
            mLatch.await();
            if(newTicketIds.size()> 0) {
                LogService.start(getApplicationContext());
            }
        } catch (InterruptedException ignore) {
            // ignore exception
        } finally {
            // Sent in finally, so the final result also goes out when the wait is interrupted.
            sendResult(intent, RESULT_ALL_TICKETS_FINISHED, getServiceResultBundle());
            executor.shutdown();
        }
    }

    @Override
    public void onDestroy() {
        sIntent = null;
        super.onDestroy();
    }

    /**
     * Sends 0 before the request, then 1 on success. It sends -1 when the request throws or when
     * the response lacks this ticket id. Every message carries TICKET_ID.
     */
    private class TicketTemplateTask implements Runnable {
        private TicketReference mTicketIdentifier;
        private Intent mIntent;

        public TicketTemplateTask(TicketReference ticketIdentifier, Intent intent) {
            if(ticketIdentifier == null) {
                throw new NullPointerException("ticketIdentifier == null");
            }
            mTicketIdentifier = ticketIdentifier;
            mIntent = intent;
        }

        @Override
        public void run() {
            Bundle resultData = getServiceResultBundle();
            resultData.putString(TICKET_ID, mTicketIdentifier.getTicketId());
            try {
                /*
                * Build parameters for request, handle special cases
                */
                RequestParams params = new RequestParams();
                // A valid reference is sent as is. Otherwise only the bare ticket id is sent.
                if (mTicketIdentifier.isValid()) {
                    params.setTicketReference(mTicketIdentifier);
                } else {
                    params.setTicketId(mTicketIdentifier.getTicketId());
                }
                getApplicationContext();
                params.setCompact(true);
                TicketListRequest request = TicketListRequest.create(getApplicationContext(), params);

                sendResult(mIntent, 0, resultData);

                List<Ticket2> ticketList = (List<Ticket2>) request.execute();

                boolean isTicketIdInResultList = false;
                // The response may lack this id or contain other tickets. Only a matching ticket
                // id counts as success.
                for (Ticket2 ticket : ticketList) {
                    if (mTicketIdentifier.getTicketId().equals(ticket.getTicketId())) {
                        isTicketIdInResultList = true;
                        break;
                    }
                }

                // Recognize ticketIds having no ticket data in result of shrinked tickets downloads
                if (!isTicketIdInResultList) {
                    sendResult(mIntent, -1, resultData);
                    return;
                }

                sendResult(mIntent, 1, resultData);
            } catch (Exception e) {
                LogCat.e(TAG, "Downloading TicketTemplate FAILED for TicketIdentifier " + mTicketIdentifier + ". ExceptionMsg: " + e.getMessage());
                LogCat.stackTrace(TAG, "Exception in TicketTemplateTask.run()", e);
                resultData.putSerializable("exception", e);
                sendResult(mIntent, -1, resultData);
            } finally {
                // Counted down in finally, so downloadTicketTemplates is released after an
                // exception and after the early return on a missing id.
                mLatch.countDown();
            }
        }
    }
    @Override
    protected void sendSuccessResult(Intent intent) {
        sendResult(getReceiver(intent), 1, getServiceResultBundle());
    }
}
