/*
 * Synchronizes an anonymous user's tickets with the backend in one pass of handleIntent. The
 * locally stored anonymous ticket metas are sent in a sync request. The response then replaces the
 * stored ticket id list, drives deletion of local tickets whose purchase ids the backend no longer
 * lists, and keeps the template color file in step with the advertised resource's hash. It also
 * starts batched metadata downloads for purchase ids not yet stored locally. mChanged records
 * whether anything was deleted or downloaded, and sendSuccessResult reports it under CHANGED. The
 * static start, isRunning and stop methods control the service through Android intents.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ListPartitioner;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.model.sync.SyncRequest;
import de.rendavia.mticket.model.sync.SyncResponse;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.request.resource.FileDownloadRequest;
import de.rendavia.mticket.request.ticket.AnonymousTicketRequest;
import de.rendavia.mticket.services.resources.FileUtils;
import de.rendavia.mticket.services.sync.SyncService;
import de.rendavia.mticket.storage.TicketDao;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.storage.ticketlist.TicketListStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background service to synchronize all tickets ID's of an anonymous user.
 *
 */

public class TicketSyncService extends SyncService {
    /**
     * Serves both as the log tag and as the name passed to the base class and returned by
     * getServiceName.
     */
    public static final String TAG = TicketSyncService.class.getSimpleName();
    public static final String CHANGED = "changed";
    public static final String KEY_META_COUNT = "meta_count";
    public static final String KEY_META_TICKET_LIST = "meta_ticket_list";
    /**
     * Sent before any batch starts and carries KEY_META_COUNT; codes 3 and 4 come per batch from
     * MetaDownloadRunnable, and code 5 follows once all batches have ended.
     */
    public static final int RESULT_META_STARTED = 2;
    public static final int RESULT_META_DOWNLOAD_FINISHED = 3;
    public static final int RESULT_META_DOWNLOAD_FAILED = 4;
    public static final int RESULT_META_STOPPED = 5;
    /**
     * Maximum number of download attempts for the color file; only checksum mismatches consume an
     * attempt.
     */
    private static final int RETRY_COUNT = 3;
    private static final String COLOR_FILE_NAME = "ticket_template_colors";
    private static final int TICKETS_PER_REQUEST = 10;
    /**
     * With one thread, metadata batches run one after another in the order they were submitted.
     */
    private static final int NUMBER_OF_THREADS = 1;
    /**
     * Set by start and cleared in onDestroy; stop builds its own intent instead of using this one.
     */
    private static Intent sIntent;
    private static long start_timestamp;
    /**
     * Reset at the start of every handleIntent so an earlier run's changes are not reported again.
     */
    private boolean mChanged;

    /**
     * Starts the TicketSyncService to synchronize all tickets of a user
     * unless it is already running.
     *
     * @param context the context
     * @param receiver optional receiver for ticket metadata download
     * @return true if started service or false if the service is already running
     */
    public static boolean start(Context context, ResultReceiver receiver) {
        boolean started = false;
        if (!TicketSyncService.isRunning(context)) {
            start_timestamp = System.currentTimeMillis();
            sIntent = new Intent(context, TicketSyncService.class);
            // The receiver may be null; it travels to the service as an intent extra.
            sIntent.putExtra("result_receiver", receiver);
            context.startService(sIntent);
            started = true;
        }
        return started;
    }

    /**
     * Checks if the {@link #TicketSyncService()} was already started.
     *
     * @param context the context
     * @return <code>true</code> if running, otherwise <code>false</code>
     */
    public static boolean isRunning(Context context) {
        // Compares the full class name, not TAG, which is only the simple name.
        return isRunning(context, TicketSyncService.class.getName());
    }

    /**
     * Stops the TicketSyncService to synchronize all tickets of a user.
     *
     * @param context the context
     */
    public static void stop(Context context) {
        // just stop service
        context.stopService(new Intent(context, TicketSyncService.class));
    }

    public TicketSyncService() {
        super(TAG, MobileShopPrefKey.LAST_TICKET_SYNC);
    }

    @Override protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) throws HttpResponseException, SignatureException, IOException, ServiceException {
        mChanged = false;
        TicketMetaDao ticketMetaDao = new TicketMetaDao(getApplicationContext(), mDatabaseProvider);

        List<BaseTicketMeta> ticketList = ticketMetaDao.getAnonymousTickets();
        SyncRequest syncRequest = new SyncRequest(ticketList);
        mSyncRequest = AnonymousTicketRequest.create(getApplicationContext(), syncRequest);
        // A null response is treated as failure below: code -1 is sent and the base handleIntent
        // is not called.
        SyncResponse result = (SyncResponse) mSyncRequest.execute();
        if (result != null) {
            TicketListStore ticketListStore = new TicketListStore(getApplicationContext(), mDatabaseProvider, BackendManager.getInstance().getBackendKey());
            ticketListStore.replaceList(result.getTicketIds());

            // Filtering by the current backend key keeps tickets of other backends out of the
            // deletion diff.
            List<String> purchaseIdsLocal = ticketMetaDao.getPurchaseIdsForBackend(BackendManager.getInstance().getBackendKey());
            List<String> purchaseIdsBackend = result.getPurchaseIds();
            // Deletion and metadata download both diff the same two lists, which are fetched
            // before either step runs.
            int deleted = deleteTickets(purchaseIdsBackend, purchaseIdsLocal);

            // sync ticket color resource
            verifyTicketTemplateColorsResource(result.getTemplateColorsResource());

            // download ticket meta info
            int meta = downloadMetadata(getReceiver(intent), purchaseIdsBackend, purchaseIdsLocal);
            // meta counts ids requested, not ids that downloaded successfully, so a run where
            // every batch failed still sets mChanged.
            if (deleted > 0 || meta > 0) {
                mChanged = true;
            }
            super.handleIntent(intent);
        } else {
            sendResult(intent, -1, getServiceResultBundle());
            LogCat.e(TAG, "Returned " + SyncResponse.class.getSimpleName() + " object is null");
        }
    }

    /**
     * A null resource removes any local color file; otherwise the file is downloaded if missing or
     * if its SHA-1 differs from the resource hash, compared case-insensitively. Download errors
     * are logged and swallowed so the sync continues.
     */
    private void verifyTicketTemplateColorsResource(Resource resColors) {
        File colorFile = getTicketTemplateColorFile(this);
        if (resColors == null) {
            if (colorFile.exists()) {
                colorFile.delete();
            }
        } else {
            if (!colorFile.exists()) {
                try {
                    downloadFile(resColors, colorFile, RETRY_COUNT);
                } catch (Exception e) {
                    LogCat.stackTrace(TAG, e);
                }
            } else {
                String checksum = FileUtils.getSha1(colorFile);
                // An unreadable checksum counts as a mismatch and forces a new download.
                if (checksum == null || !checksum.equalsIgnoreCase(resColors.getHash())) {
                    try {
                        downloadFile(resColors, colorFile, RETRY_COUNT);
                    } catch (Exception e) {
                        LogCat.stackTrace(TAG, e);
                    }
                }
            }
        }
    }

    public static File getTicketTemplateColorFile(Context context) {
        // Resolves to the files directory, then "tick", then COLOR_FILE_NAME; it is public so
        // other code can locate the same file.
        return new File(context.getFilesDir() + File.separator + "tick" + File.separator + COLOR_FILE_NAME);
    }

    /**
     * Each attempt builds a new request and compares the checksum it returns with the resource
     * hash. For example, with retryCount 3, two mismatches followed by a match make three requests
     * and return true. An exception from execute leaves the loop at once, without a retry.
     */
    private boolean downloadFile(Resource resColors, File colorFile, int retryCount) throws Exception {
        boolean result = false;
        while (retryCount > 0) {
            FileDownloadRequest list = FileDownloadRequest.create(this, resColors, colorFile);
            list.execute();
            final String checksum = list.getContent();
            // Calling equalsIgnoreCase on the expected hash means a null checksum yields false
            // instead of throwing.
            if (resColors.getHash().equalsIgnoreCase(checksum)) {
                result = true;
                break;
            } else {
                colorFile.delete();
                retryCount--;
            }
        }
        return result;
    }

    /**
     * Compare two ticket lists and delete all tickets from local DB
     * that are no more used any more by the user.
     *
     * @param ticketIdsBackend the list of current ticket ids from the downloaded meta
     * @param ticketIdsLocal the list of the locally stored ticket ids
     */
    private int deleteTickets(List<String> ticketIdsBackend, List<String> ticketIdsLocal) {
        int deleted = 0;
        // Works on a copy so the caller's list is untouched; for example, local [A,B,C] and
        // backend [B,C,D] leave [A] to delete.
        List<String> ticketIdsToDelete = new ArrayList<>(ticketIdsLocal);
        ticketIdsToDelete.removeAll(ticketIdsBackend);
        if (ticketIdsToDelete.size() > 0) {
            TicketDao ticketDao = new TicketDao(getApplicationContext(), DatabaseProvider.getInstance(getApplicationContext()));
            deleted = ticketDao.deleteTickets(ticketIdsToDelete, BackendManager.getInstance().getBackendKey());
        }
        return deleted;
    }

    private int downloadMetadata(ResultReceiver receiver, List<String> ticketIdsBackend, List<String> ticketIdsLocal) {
        int meta = 0;

        // The reverse diff: with backend [B,C,D] and local [A,B,C], only [D] is downloaded.
        List<String> ticketIdsToDownload = new ArrayList<>(ticketIdsBackend);
        ticketIdsToDownload.removeAll(ticketIdsLocal);
        if (ticketIdsToDownload.size() > 0) {
            Bundle resultData = getServiceResultBundle();
            resultData.putInt(KEY_META_COUNT, ticketIdsToDownload.size());
            sendResult(receiver, RESULT_META_STARTED, resultData);
            List<List<String>> partitions = ListPartitioner.partition(ticketIdsToDownload, TICKETS_PER_REQUEST);
            // One MetaDownloadRunnable is submitted per partition, so the latch count matches the
            // number of runnables.
            CountDownLatch countDownLatch = new CountDownLatch(partitions.size());
            ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);

            for (List<String> list : partitions) {
                executor.execute(new MetaDownloadRunnable(this, receiver, countDownLatch, list));
            }

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // After an interruption, finally still shuts down the pool and sends
                // RESULT_META_STOPPED.
                LogCat.e(TAG, "downloadMetadata() " + e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                // shutdown lets already queued batches finish but accepts no new ones.
                executor.shutdown();
                sendResult(receiver, RESULT_META_STOPPED, getServiceResultBundle());
            }
            meta = ticketIdsToDownload.size();
        }
        return meta;
    }

    @Override
    public void onDestroy() {
        // Clearing the static intent allows the next start to build a fresh one.
        sIntent = null;
        super.onDestroy();
    }

    @Override
    protected void sendSuccessResult(Intent intent) {
        Bundle resultData = getServiceResultBundle();
        resultData.putBoolean(CHANGED, mChanged);
        sendResult(getReceiver(intent), 1, resultData);
    }
}
