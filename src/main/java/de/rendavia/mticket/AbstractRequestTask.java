package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.MainThread;

import de.rendavia.mticket.request.AbstractHttpRequest;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.ticketkauf.callback.AsyncCallbackHost;
import de.rendavia.ticketkauf.service.RequestExecutor;
import de.rendavia.ticketkauf.service.ServiceResponse;

/**
 * Abstract task that is able to execute a request and process the response on UI-Thread.
 *
 * @param <T> the response type
 * @see RequestExecutor
 */
public abstract class AbstractRequestTask<T> implements Cancelable, RequestExecutor.RequestCallback<T> {

    private static final String TAG = AbstractRequestTask.class.getSimpleName();

    private final Context context;
    private final AsyncCallbackHost.ResultCallback errorListener;
    private final AsyncCallbackHost.BuyCallback authListener;
    private RequestExecutor<T> task;
    private boolean cancelled = false;

    /**
     * Construct with context and registered callbacks.
     *
     * @param context       the context
     * @param authListener  an associated authentication listener or <code>null</code>
     * @param errorListener an associated error listener or <code>null</code>
     */
    public AbstractRequestTask(Context context, AsyncCallbackHost.BuyCallback authListener, AsyncCallbackHost.ResultCallback errorListener) {
        this.context = context;
        this.errorListener = errorListener;
        this.authListener = authListener;
    }

    /**
     * Execute the request.
     *
     * @param request the request to execute
     * @return this instance
     */
    public final AbstractRequestTask<T> execute(AbstractHttpRequest<T> request) {
        // task is cleared again after a response or an executor cancel, so the instance can run
        // one request after another, but never two at once.
        if (task != null) throw new IllegalStateException("A request is already running");
        // After cancel() the instance can never execute again.
        if (cancelled) throw new IllegalStateException("Task is cancelled");
        task = new RequestExecutor<>(context, this);
        task.execute(request);
        return this;
    }

    /**
     * Cancels running request, if any. Subsequent calls to {@link #isCancelled()} will return <code>true</code> and {@link #isRunning()} will return <code>false</code>.
     */
    @Override
    public void cancel() {
        // Set first so that any response or cancel callback still arriving is ignored.
        cancelled = true;
        if (task != null) {
            task.cancel(true);
            task = null;
            // Only called when a request was pending, so a repeated cancel() does not reset twice.
            onReset();
        }
    }

    /**
     * Is running until response or failure occurred.
     *
     * @return <code>true</code> if running
     */
    public final boolean isRunning() {
        // The status check covers the time between the executor finishing and the callback
        // clearing task.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Is cancelled.
     *
     * @return <code>true</code> if {@link #cancel()} was called
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Provides access to the context object
     *
     * @return context
     */
    public final Context getContext2() {
        return context;
    }

    @Override
    @MainThread
    public final void onResult(ServiceResponse<T> response) {
        if (!cancelled) {
            // Cleared before the callbacks run, so a subclass may call execute() again from
            // onSuccess() or onFailure().
            task = null;
            onReset();
            boolean isSuccess;
            HttpResponse2 httpResponse = response.getResponse();
            // Any status other than 200, other 2xx codes included, counts as a failure and goes
            // through handleHttpError() before onFailure().
            if (httpResponse.getStatus().getStatusCode() != 200) {
                isSuccess = false;
                handleHttpError(httpResponse);
            } else {
                isSuccess = true;
            }
            if (isSuccess) {
                if (response.getResult() != null) {
                    onSuccess(response.getResult());
                } else {
                    // HTTP 200 without a response item
                    onFailure(response);
                    if (errorListener != null) {
                        // Reported with status -1 because the HTTP status itself was 200.
                        errorListener.onErrorOccured(new HttpResponseStatus(-1));
                    }
                }
            } else {
                onFailure(response);
            }
        }
    }

    @Override
    @MainThread
    public final void onRequestCancelled() {
        // A cancel triggered by cancel() was already handled there, so onReset() and onCancelled()
        // are not called twice.
        if (!cancelled) {
            task = null;
            onReset();
            onCancelled();
        }
    }

    @MainThread
    protected void handleHttpError(HttpResponse2 httpResponse) {
        // 401 goes only to the auth listener. The error listener is not told.
        if (httpResponse.getStatus().getStatusCode() == 401) {
            if (authListener != null) authListener.onUserAuthentificationWrong();
        } else {
            if (errorListener != null) errorListener.onErrorOccured(httpResponse.getStatus());
        }
    }

    @MainThread
    protected void onReset() {
    }

    @MainThread
    protected abstract void onSuccess(T response);

    @MainThread
    protected void onCancelled() {
    }

    @MainThread
    protected void onFailure(ServiceResponse<T> failureData) {
    }

}
