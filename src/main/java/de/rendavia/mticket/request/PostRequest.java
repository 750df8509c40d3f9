/*
 * Base for POST requests. configureConnection switches the connection to POST with output enabled,
 * setPostBody stores the body and sets its Content-Type and Content-Length headers, and
 * validateResponse rejects every status other than 200.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SignatureException;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public abstract class PostRequest<T> extends AbstractHttpRequest<T> {

    public PostRequest(Context context, URL url) {
        super(context, url);
    }

    public PostRequest(Context context, URL url, String postBody, String contentType) {
        super(context, url);
        // configureConnection has already run inside the base constructor, so the connection is in
        // POST mode when the headers are set here.
        setPostBody(postBody, contentType);
    }

    @Override
    protected final void configureConnection(HttpURLConnection connection) {
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    protected final void setPostBody(String postBody, String contentType) {
        connection.setRequestProperty("Content-Type", contentType);
        // postBody must be non-null; its length is counted in bytes of the default charset, not in
        // characters.
        connection.setRequestProperty("Content-Length", String.valueOf(postBody.getBytes().length));
        requestBody = postBody;
    }

    @Override
    protected void validateResponse(HttpResponse2 httpResponse) throws HttpResponseException {
        // Other 2xx codes such as 201 or 204 also throw.
        if (httpResponse.getStatus().getStatusCode() != HttpResponseStatus.OK) {
            throw new HttpResponseException(httpResponse);
        }
    }

    @Override
    protected void beforeSend() {}

    @Override
    protected void afterResponse(HttpResponse2 httpResponse) throws SignatureException {}
}
