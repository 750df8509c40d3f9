package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.http.HeaderMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Request which does not store the full response body.
 * 
 * @param <Result> The type returned by parseStream()
 */
public abstract class StreamRequest<Result> extends HtaccessGetRequest<Result> {

    /**
     * The connection is only read later by parseResponse, so no body is buffered here.
     */
    public StreamRequest(Context context, URL url) {
        super(context, url);
    }

    /**
     * Final and always false, so no stream request can switch preparation on.
     */
    @Override
    protected final boolean shouldPrepare() {
        return false;
    }

    @Override
    protected final HttpResponse2 readResponse(HttpURLConnection connection) throws SignatureException, IOException, HttpResponseException {
        HttpResponseStatus status = new HttpResponseStatus();
        status.setStatusCode(connection.getResponseCode());
        status.setStatusCodeMessage(connection.getResponseMessage());
        HeaderMap headers = new HeaderMap(connection.getHeaderFields());

        if (status.getStatusCode() == 401) {
            logAuthenticationFailure();
        }
        // The body stays null because the stream is left unread on the connection for
        // parseResponse. A 401 is logged here but not thrown.
        return new HttpResponse2(status, headers, null);
    }

    /**
     * Parses the response, if the HTTP status code is 200.
     * 
     * @param response The HTTP response getting from the server
     * @return The result that was created in parseStream()
     */
    @Override
    protected final Result parseResponse(HttpResponse2 response) {
        Result result = null;
        try {
            if (response.getStatus().getStatusCode() == 200) {
                // Any status other than 200 yields null without touching the stream.
                result = parseStream(connection.getInputStream());
            }
        } catch (IOException e) {
            LogCat.stackTrace(TAG, e);
            // A read failure is recorded on the status instead of thrown, and the result stays
            // null.
            response.getStatus().setException(e);
        }
        return result;
    }

    /**
     * Parse the response getting from the server.
     * 
     * @param inputStream The InputStream of the HTTPUrlConnection
     * @return The result which is needed for the caller of the request
     * @throws IOException If reading the stream fails
     */
    protected abstract Result parseStream(InputStream inputStream) throws IOException;
}
