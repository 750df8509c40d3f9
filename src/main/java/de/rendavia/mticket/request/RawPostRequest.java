/*
 * A POST request without authentication that returns the raw response body as its result and does
 * not follow redirects.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.exception.ServiceException;

import java.net.URL;

public final class RawPostRequest<T> extends PostRequest {

    public RawPostRequest(Context context, URL url, String postBody, String contentType) {
        super(context, url, postBody, contentType);
        // Runs after the base constructor turned redirects on, and overrides that setting.
        connection.setInstanceFollowRedirects(false);
    }

    @Override
    protected final boolean shouldPrepare() {
        return false;
    }

    @Override
    protected final void prepareAuthentication() throws ServiceException {
    }

    @Override
    protected final Object parseResponse(HttpResponse2 response) {
        return response.getBody();
    }
}
