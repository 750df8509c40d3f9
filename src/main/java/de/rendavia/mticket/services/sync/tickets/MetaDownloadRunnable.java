/*
 * Downloads full, non-compact ticket metadata for one batch of ticket ids on a worker thread and
 * reports the outcome to an optional ResultReceiver. On success the receiver gets
 * RESULT_META_DOWNLOAD_FINISHED with the batch ids under KEY_META_TICKET_LIST. On any caught
 * exception it gets RESULT_META_DOWNLOAD_FAILED with the same ids, plus either the HTTP response
 * status or the exception. Every run counts down the shared latch once in finally, so the thread
 * that submitted the batches can await all of them.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.model.sync.RequestParams;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.ticket.TicketListRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MetaDownloadRunnable implements Runnable {
    /**
     * Shared by every runnable of one download pass; the creator sizes it to the number of
     * batches.
     */
    private final CountDownLatch mLatch;
    private final Context mContext;
    private final ResultReceiver mReceiver;
    /**
     * Ids of this batch; each bundle gets a fresh ArrayList copy because putStringArrayList takes
     * an ArrayList.
     */
    private final List<String> mTicketList;

    public MetaDownloadRunnable(Context context, ResultReceiver receiver, CountDownLatch latch, List<String> ticketList) {
        mContext = context;
        mReceiver = receiver;
        mLatch = latch;
        mTicketList = ticketList;
    }

    @Override
    public void run() {
        // Only the HTTP failure branch ever changes this from the finished code.
        int resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FINISHED;
        // set once a catch block has already reported the failure
        boolean failureSent = false;

        RequestParams requestParams = new RequestParams();
        requestParams.setCompact(false);
        requestParams.setTicketIds(mTicketList);

        TicketListRequest ticketListRequest = TicketListRequest.create(mContext, requestParams);

        // One bundle is shared by the catch blocks and finally; failureSent keeps it from being
        // sent twice.
        Bundle result = new Bundle();
        try {
            // The returned value is not used; only whether execute throws decides which result is
            // reported.
            ticketListRequest.execute();
        } catch (HttpResponseException hre) {
            resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
            HttpResponseStatus httpResponseStatus = hre.getResponseStatus();

            if (mReceiver != null) {
                result.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST, new ArrayList<>(mTicketList));

                if (httpResponseStatus != null) {
                    // The status is attached only when the exception carries one, so receivers
                    // must cope with the key being absent.
                    result.putParcelable("http_response_status", httpResponseStatus);
                }

                mReceiver.send(TicketSyncService.RESULT_META_DOWNLOAD_FAILED, result);
            }
            failureSent = true;
        } catch (UnsupportedEncodingException e) {
            if (mReceiver != null) {
                result.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST, new ArrayList<>(mTicketList));
                result.putSerializable("exception", e);
                mReceiver.send(TicketSyncService.RESULT_META_DOWNLOAD_FAILED, result);
            }
            failureSent = true;
        } catch (SignatureException e) {
            if (mReceiver != null) {
                result.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST, new ArrayList<>(mTicketList));
                result.putSerializable("exception", e);
                mReceiver.send(TicketSyncService.RESULT_META_DOWNLOAD_FAILED, result);
            }
            failureSent = true;
        } catch (IOException e) {
            if (mReceiver != null) {
                result.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST, new ArrayList<>(mTicketList));
                result.putSerializable("exception", e);
                mReceiver.send(TicketSyncService.RESULT_META_DOWNLOAD_FAILED, result);
            }
            failureSent = true;
        } catch (ServiceException e) {
            if (mReceiver != null) {
                result.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST, new ArrayList<>(mTicketList));
                result.putSerializable("exception", e);
                mReceiver.send(TicketSyncService.RESULT_META_DOWNLOAD_FAILED, result);
            }
            failureSent = true;
        } finally {
            // report the result unless a catch block already did
            if (!failureSent && mReceiver != null) {
                result.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST, new ArrayList<>(mTicketList));
                mReceiver.send(resultCode, result);
            }
            // Counting down in finally lets the latch reach zero even when this batch fails;
            // without it, the awaiting thread would block forever.
            mLatch.countDown();
        }
    }
}
