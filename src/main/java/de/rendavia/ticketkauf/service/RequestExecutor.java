/*
 * Runs an AbstractHttpRequest either directly through the static execute or as an AsyncTask that
 * passes the result to a RequestCallback. Every outcome is wrapped in a ServiceResponse. A failure
 * gets a response built from the exception, with the error attached. On the UI thread the callback
 * gets onAuthRequired first when the error is a ServiceException, then onResult, then onFinished.
 * A cancelled task calls onRequestCancelled and onFinished instead.
 */
package de.rendavia.ticketkauf.service;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.Cancelable;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.request.AbstractHttpRequest;
import de.rendavia.mticket.request.HttpResponse2;

/**
 * Runs one request off the UI thread and hands its outcome to the callback on the UI thread. A
 * request that cannot be prepared for want of credentials also calls onAuthRequired.
 */
public class RequestExecutor<T> extends AsyncTask<AbstractHttpRequest<T>, Void, ServiceResponse<T>> {

    private static final String TAG = RequestExecutor.class.getSimpleName();

    public interface RequestCallback<T> {

        void onResult(ServiceResponse<T> response);

        default void onAuthRequired() {
        }

        default void onRequestCancelled() {
        }

        default void onFinished() {
        }
    }

    private final Context context;
    private final RequestCallback<T> callback;
    private AbstractHttpRequest<T> request;

    public RequestExecutor(Context context, RequestCallback<T> callback) {
        // Keeps the application context, so a running task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Runs the request on the calling (background) thread; nothing is sent once cancel was
     * cancelled.
     */
    public static <T> ServiceResponse<T> execute(Context context, AbstractHttpRequest<T> request, Cancelable cancel) {
        // Returns null rather than a ServiceResponse. The AsyncTask path passes null for cancel,
        // so onPostExecute never receives null from here.
        if (cancel != null && cancel.isCancelled()) {
            return null;
        }
        try {
            // getResponse is read after execute, so it holds this run's response.
            return new ServiceResponse<>(request.execute(), request.getResponse(), null);
        } catch (Exception e) {
            LogCat.w(TAG, request.getClass().getSimpleName() + " failed: " + e);
            // Any exception is caught and logged, so callers always get a response object with the
            // error set and a null result.
            return new ServiceResponse<>(null, new HttpResponse2(context, e), e);
        }
    }

    @SafeVarargs
    @Override
    protected final ServiceResponse<T> doInBackground(AbstractHttpRequest<T>... requests) {
        // Only the first request is run. The field keeps it so that onCancelled can cancel it.
        request = requests[0];
        return execute(context, request, null);
    }

    @Override
    protected void onPostExecute(ServiceResponse<T> response) {
        // onAuthRequired comes before onResult, so the callback learns about the missing
        // credentials before it handles the failed response.
        if (response.getError() instanceof ServiceException) {
            callback.onAuthRequired();
        }
        callback.onResult(response);
        callback.onFinished();
    }

    @Override
    protected void onCancelled() {
        // request is still null if the task was cancelled before doInBackground began.
        if (request != null) {
            request.cancel();
        }
        callback.onRequestCancelled();
        callback.onFinished();
    }
}
