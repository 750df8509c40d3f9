/*
 * Uploads logged action events from the local database while the device is connected. Pending
 * events are sent in requests of up to ten, then the events the logger reports as failed are sent
 * one per request. Every response settles its events: a 200 removes them, a 503 leaves them as
 * they are, and any other code raises their error count and moves their next retry three hours
 * ahead. start launches the service only when isRunning finds no LogService already running.
 */
package de.rendavia.mticket.services.log;

import android.content.Context;
import android.content.Intent;

import de.rendavia.mticket.common.ConnectivityUtils;
import de.rendavia.mticket.common.ListPartitioner;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.model.log.ActionEvent;
import de.rendavia.mticket.model.log.LogResponse;
import de.rendavia.mticket.repository.DatabaseLogger;
import de.rendavia.mticket.request.log.LogUploadRequest;
import de.rendavia.mticket.services.BaseHttpService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class LogService extends BaseHttpService {

    private static final String TAG = LogService.class.getSimpleName();
    /**
     * Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000, well inside int range.
     */
    private static final int RETRY_DELAY = 3 * 60 * 60 * 1000;
    private static Intent sIntent;

    private static final int LOGS_PER_REQUEST_DEFAULT = 10;
    private static final int LOGS_PER_REQUEST_ERROR = 1;
    private static final int MAX_ERRORCOUNT = 3;

    private DatabaseLogger mPeer;

    public LogService() {
        this(LogService.class.getName());
    }

    public LogService(final String name) {
        super(name);
    }

    /**
     * Returns true only if this call issued startService; returns false when a LogService is
     * already running.
     */
    public static boolean start(final Context context) {
        boolean ret = false;
        if (!isRunning(context)) {
            LogCat.v(TAG, TAG + " starting now");
            sIntent = new Intent(context, LogService.class);
            context.startService(sIntent);
            ret = true;
        } else {
            LogCat.v(TAG, TAG + " already running");
        }
        return ret;
    }

    public static boolean isRunning(final Context context) {
        return isRunning(context, LogService.class.getName());
    }

    @Override
    protected void handleIntent(final Intent intent) throws HttpResponseException, UnsupportedEncodingException, SignatureException, IOException, ServiceException {
        LogCat.v(TAG, "handleIntent()");
        // With no connection nothing is uploaded, and handleIntent still returns normally, so the
        // caller gets RESULT_OK.
        if (ConnectivityUtils.isConnected(this)) {
            // A new logger is created for each intent; handleResponse and raiseErrorCount use
            // mPeer, so it must be set before the first request.
            mPeer = new DatabaseLogger(this, DatabaseProvider.getInstance(this));
            final List<List<ActionEvent>> partitioned = ListPartitioner.partition(mPeer.getPendingEvents(),
                    LOGS_PER_REQUEST_DEFAULT);
            for (final List<ActionEvent> batch : partitioned) {
                final LogUploadRequest req = LogUploadRequest.create(this, batch);
                // An exception from execute ends handleIntent, so later batches are not sent on
                // this run, and the base class reports RESULT_ERROR.
                final LogResponse response = (LogResponse) req.execute();

                handleResponse(response);
            }

            final List<List<ActionEvent>> partitionedFailed = ListPartitioner.partition(mPeer.getFailedEvents(),
                    LOGS_PER_REQUEST_ERROR);
            for (final List<ActionEvent> batch : partitionedFailed) {
                final LogUploadRequest req = LogUploadRequest.create(this, batch);
                final LogResponse response = (LogResponse) req.execute();
                handleResponse(response);
            }

            mPeer.close();
        }
    }

    private void handleResponse(final LogResponse response) {
        LogCat.v(TAG, "handleResponse");

        // A response without an HTTP status changes nothing; its events are sent again on the next
        // run.
        if (response.getHttpStatus() != null) {
            LogCat.v(TAG, "handleResponse " + response.getHttpStatus());
            switch (response.getHttpStatus().getStatusCode()) {
                case 200:
                    // Removes the events that the response hands back, so response.getEvents()
                    // must list the uploaded batch.
                    mPeer.removeEvents(response.getEvents());
                    break;
                // The error count and the retry time are left untouched, so these events go again
                // on the next run with no delay.
                case 503:
                    // currently do nothing here, stay in eventlist
                    break;
                default:
                    // Every other code, including 4xx and other 5xx codes, counts as a failed
                    // attempt.
                    raiseErrorCount(response.getEvents());

                    break;
            }
        }
    }

    private void raiseErrorCount(final List<ActionEvent> events) {
        LogCat.v(TAG, "raiseErrorCount");
        // One retry time applies to the whole batch: a call at time T sets each event to T +
        // 10,800,000 ms.
        final long retryTill = System.currentTimeMillis() + RETRY_DELAY;
        for (ActionEvent event : events) {
            event.setErrorCount(event.getErrorCount() + 1);
            event.setNextRetry(retryTill);
        }
        // The changes above exist only in memory until this write persists them.
        mPeer.updateEvents(events);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void sendSuccessResult(final Intent intent) {
        // The success bundle carries only SERVICE_NAME.
        sendResult(getReceiver(intent), RESULT_OK, getServiceResultBundle());
    }
}
