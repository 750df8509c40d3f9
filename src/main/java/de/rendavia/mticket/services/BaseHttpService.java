/*
 * Runs each queued intent on the IntentService worker thread through one template: the subclass
 * does the work in handleIntent, and onHandleIntent then calls sendSuccessResult or turns the
 * thrown exception into a RESULT_ERROR result. Error bundles start from getServiceResultBundle, so
 * they carry SERVICE_NAME, and they add an HttpResponseStatus parcelable when one is available.
 * Only non-HTTP exceptions also add the exception itself. Results go to the ResultReceiver that
 * the caller put in the intent extras under RESULT_RECEIVER; without a receiver nothing is sent.
 * The DatabaseProvider is obtained once in onCreate and closed after every intent and again in
 * onDestroy.
 */
package de.rendavia.mticket.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

public abstract class BaseHttpService extends IntentService {

    private static final String TAG = BaseHttpService.class.getSimpleName();

    protected DatabaseProvider mDatabaseProvider;
    private ResultReceiver mResultReceiver;

    /**
     * Result codes handed to ResultReceiver.send; receivers branch on these values.
     */
    public static final int RESULT_PROGRESS = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = -1;

    public static final String HTTP_RESPONSE_STATUS = "http_response_status";
    public static final String EXCEPTION = "exception";
    public static final String SERVICE_NAME = "service_name";

    /**
     * Extras key under which a caller stores its ResultReceiver; getReceiver reads it back from
     * each intent.
     */
    protected static final String RESULT_RECEIVER = "result_receiver";

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialised before any intent is handled, because subclasses such as ResourceService
        // call BackendManager.getInstance() inside handleIntent.
        BackendManager.init(getApplicationContext());
        mDatabaseProvider = DatabaseProvider.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // onHandleIntent has already closed the provider after each intent; this closes it once
        // more when the service stops.
        mDatabaseProvider.close();
        super.onDestroy();
    }

    /**
     * Create a new HttpService
     */
    public BaseHttpService(final String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Built before the work starts so that both catch branches add to the same bundle, which
        // already carries SERVICE_NAME.
        final Bundle resultBundle = getServiceResultBundle();
        try {
            // sendSuccessResult is reached only when handleIntent returns without throwing.
            handleIntent(intent);

            sendSuccessResult(intent);
        } catch (HttpResponseException e) {
            // HTTP failures supply their own status, and it is stored only when it is non-null;
            // unlike the generic branch, the exception itself is not put in the bundle.
            HttpResponseStatus responseStatus = e.getResponseStatus();
            if (responseStatus != null) {
                resultBundle.putParcelable(HTTP_RESPONSE_STATUS, responseStatus);
            }
            sendResult(getReceiver(intent), RESULT_ERROR, resultBundle);
        } catch (final Exception e) {
            // Any other failure is turned into a status through HttpResponse2, and the
            // exception itself is added to the bundle.
            HttpResponse2 response = new HttpResponse2(this, e);
            HttpResponseStatus responseStatus = response.getStatus();
            if (responseStatus != null) {
                resultBundle.putParcelable(HTTP_RESPONSE_STATUS, responseStatus);
            }
            // Adds the exception under EXCEPTION; it is protected, so a subclass can override it
            // to put more into the error bundle.
            doInCaseofException(e, resultBundle);

            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            sendResult(getReceiver(intent), RESULT_ERROR, resultBundle);
        } finally {
            // Runs for every intent, whether the result was OK or an error.
            mDatabaseProvider.close();
        }
    }

    /**
     * Returns the same bundle it was given; a null exception leaves the bundle unchanged.
     */
    protected Bundle doInCaseofException(final Exception e, final Bundle bundle) {
        if (e != null) {
            bundle.putSerializable(EXCEPTION, e);
        }
        return bundle;
    }

    /**
     * get ResultReceiver
     */
    protected ResultReceiver getReceiver(final Intent intent) {
        // The receiver is read from each intent and kept until the next intent is read.
        if (intent != null) {
            final Bundle b = intent.getExtras();
            ResultReceiver receiver = null;
            if (b != null && b.containsKey(RESULT_RECEIVER)) {
                receiver = (ResultReceiver) b.get(RESULT_RECEIVER);
            }
            // The cache is overwritten even with null, so an intent that carries no receiver
            // clears the receiver of the previous intent.
            mResultReceiver = receiver;
            return receiver;
        }
        // Only a null intent falls back to the receiver of the last intent that was read.
        return mResultReceiver;
    }

    /**
     * A new bundle on each call, so separate results never share extras.
     */
    protected Bundle getServiceResultBundle() {
        final Bundle b = new Bundle();
        b.putString(SERVICE_NAME, getServiceName());
        return b;
    }

    protected abstract String getServiceName();

    /**
     * Does the service's actual work; any Exception thrown here becomes a RESULT_ERROR result
     * instead of reaching the framework.
     */
    protected abstract void handleIntent(Intent intent) throws Exception;

    protected abstract void sendSuccessResult(final Intent intent);

    protected void sendResult(final Intent intent, final int resultCode, final Bundle resultData) {
        sendResult(getReceiver(intent), resultCode, resultData);
    }

    protected void sendResult(final ResultReceiver resultReceiver, final int resultCode, final Bundle resultData) {
        // With no receiver the result is silently dropped.
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, resultData);
        }
    }

    /**
     * Compares the fully qualified class name against every entry that getRunningServices returns,
     * with no limit on their number; an empty list gives false.
     */
    protected static boolean isRunning(final Context ctx, final String serviceClassName) {
        final ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        final List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
        }
        return false;
    }

}
