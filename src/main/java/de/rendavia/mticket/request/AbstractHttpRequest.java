package de.rendavia.mticket.request;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.http.HeaderMap;
import de.rendavia.mticket.http.HttpUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Class that implements a http request.
 *
 * @param <ResponseObject> Generic return object
 */
public abstract class AbstractHttpRequest<ResponseObject> {

    protected static final String TAG = AbstractHttpRequest.class.getSimpleName();

    private final Context context;
    protected URL url;
    protected HttpURLConnection connection;
    protected String requestBody;
    private HttpResponse2 response;
    private long requestStartTime = 0;

    /**
     * Opens and configures the connection for the given url.
     *
     * @param context the context used for preferences and logging
     * @param url     the url to request
     */
    public AbstractHttpRequest(Context context, URL url) {
        this.context = context;
        this.url = url;

        // Sets a JVM-wide property, so keep-alive is disabled for every connection in the process,
        // not just this one.
        System.setProperty("http.keepAlive", "false");

        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                // use the app's own socket factory and hostname verifier
                ((HttpsURLConnection) connection).setSSLSocketFactory(HttpUtils.getSslSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(HttpUtils.getHostnameVerifier());
            }
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);
            // Timeouts in milliseconds: 30 s to connect, 60 s for each read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);

            // Called from the constructor, so subclass fields are not yet initialized here. The
            // method and the properties set so far must be in place before the connection opens.
            configureConnection(connection);

            int port = url.getPort();
            if (port == -1) {
                port = url.getDefaultPort();
            }
            connection.setRequestProperty("Host", url.getHost() + ":" + port);

            connection.setRequestProperty("Accept-Language", getCustomerLanguage(context));
            connection.setRequestProperty("Accept-Charset", "utf-8");
            connection.setRequestProperty("User-Agent", BackendManager.getInstance().getUserAgent());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected final void setBasicAuth(String basicAuth) {
        // The user:password string is encoded with the platform default charset. NO_WRAP keeps the
        // header value on one line.
        String auth = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", "Basic " + auth);
    }

    protected static String getCustomerLanguage(Context context) {
        // Falls back to "en" when no customer language is stored.
        return PrefsHelper.getString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, "en");
    }

    /**
     * Executes the request in the current thread.<br>
     * This means, the method will only return a result, as soon as the request was processed (or failed).<br>
     * Care has to be taken:<br>
     * <ul>
     *    <li>this <b>must not</b> be called within the android UI thread, as this would block the whole app;</li>
     *    <li>only return values from this call if you are absolutely sure that the request will return at some point. So it is
     *    recommended to add a timeout value and special treatment of the return value in error cases (e.g. returned null,
     *    etc.)</li>
     * </ul>
     *
     * @return The parsed object, as returned from {@link #parseResponse(HttpResponse2)}.
     * @throws HttpResponseException Thrown if the request was executed, but revived a unexpected server result (HTTP error
     *                               codes, etc.).
     * @throws SignatureException    Thrown by {@link #afterResponse(HttpResponse2)}.
     * @throws IOException           Thrown if connection to the server could not be established (in time).
     * @throws ServiceException      Thrown if preparing the authentication failed.
     */
    @WorkerThread
    public final ResponseObject execute() throws HttpResponseException, SignatureException, IOException, ServiceException {
        // Authentication and beforeSend run before anything is sent, because request headers
        // cannot be changed once the connection is open.
        if (shouldPrepare()) {
            prepareAuthentication();
        }

        beforeSend();

        new HeaderMap(connection.getRequestProperties());
        String contentType = connection.getRequestMethod();

        // Only a POST with a body writes output; every other case just connects.
        if (contentType.equals("POST") && requestBody != null) {
            // write the request body to the output stream
            try {
                OutputStreamWriter output = new OutputStreamWriter(connection.getOutputStream(), "utf-8");
                try {
                    // Taken right before sending; updateServerTime uses it as the client reference for the
                    // server's Date header.
                    requestStartTime = System.currentTimeMillis();
                    output.write(requestBody);
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        } else {
            requestStartTime = System.currentTimeMillis();
            connection.connect();
        }

        // Stored before parsing, so getResponse returns the raw response whatever parseResponse
        // makes of it.
        response = readResponse(connection);

        return parseResponse(response);
    }

    /**
     * Called to read a possible response entity
     * This is done within {@link #execute()}
     *
     * @return the response object
     */
    @WorkerThread
    protected HttpResponse2 readResponse(HttpURLConnection connection) throws SignatureException, IOException, HttpResponseException {
        // The body is read completely into memory before the connection is closed. Everything
        // after this works on that copy.
        HttpResponse2 httpResponse = new HttpResponse2(connection);

        connection.disconnect();

        // Order matters. A bad status can throw before afterResponse runs, and the server time and
        // dynamic-content flag are only updated for responses that passed both checks.
        validateResponse(httpResponse);

        afterResponse(httpResponse);

        updateServerTime(httpResponse);

        String dynamicContentRequired = httpResponse.getHeader("X-Eos-Dynamic-Content-Required");

        if(dynamicContentRequired != null){
            // Only "1" (in any case) enables the flag and any other present value disables it. If
            // the header is absent, the stored flag is left as it is.
            boolean dynamic = "1".equalsIgnoreCase(dynamicContentRequired);
            LoginHelper.setDynamicContentRequired(context, dynamic);
        }

        return httpResponse;
    }



    protected final void updateServerTime(HttpResponse2 httpResponse) {
        // Offset is the server Date minus the request start. For example, a server time of 1005000
        // ms and a start of 1000000 ms give +5000.
        long offset = httpResponse.getServerTimeOffset(requestStartTime);
        AppSyncHelper.setServerTimeOffset(getContext(), offset);
    }

    public final HttpResponse2 getResponse() {
        return response;
    }

    @WorkerThread
    protected abstract ResponseObject parseResponse(HttpResponse2 response);

    protected abstract boolean shouldPrepare();

    protected abstract void beforeSend();

    protected abstract void afterResponse(HttpResponse2 httpResponse) throws SignatureException;

    protected abstract void prepareAuthentication() throws ServiceException;
    protected abstract void validateResponse(HttpResponse2 httpResponse) throws HttpResponseException;
    protected abstract void configureConnection(HttpURLConnection connection);

    public final void cancel() {
        // Does nothing when the constructor failed to open a connection.
        if( connection != null ){
            connection.disconnect();
        }
    }

    protected final Context getContext() {
        return context;
    }
}
