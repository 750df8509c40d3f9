/*
 * Downloads a Resource's URL into a given file through HtaccessGetRequest, replacing the usual
 * response handling. readResponse streams the body straight to disk, keeps what FileUtils returns
 * and then returns null, so parseResponse has nothing to parse. Callers build the request with
 * create, run it through the base class and only then read getContent.
 */
package de.rendavia.mticket.request.resource;

import android.content.Context;

import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.http.HeaderMap;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.HtaccessGetRequest;
import de.rendavia.mticket.services.resources.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * request for downloading a file
 */
public final class FileDownloadRequest extends HtaccessGetRequest {

    private final File targetFile;
    /**
     * Stays null until readResponse has written the file.
     */
    private String content = null;

    @Override
    protected boolean shouldPrepare() {
        return true;
    }

    /**
     * writes the response stream into the target file
     *
     * @param connection url connection to use
     * @return always null
     */
    @Override
    protected HttpResponse2 readResponse(final HttpURLConnection connection) throws SignatureException, IOException, HttpResponseException {
        final HttpResponseStatus status = new HttpResponseStatus();
        status.setStatusCode(connection.getResponseCode());
        status.setStatusCodeMessage(connection.getResponseMessage());

        // Read all headers
        final HeaderMap headerMap = new HeaderMap(connection.getHeaderFields());

        // A 401 is logged before the body is read. HttpURLConnection.getInputStream throws an
        // IOException for error statuses, which leaves the method before anything is written.
        if (status.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            logAuthenticationFailure();
        }

        // The string FileUtils returns is kept in content, where getContent exposes it.
        content = FileUtils.writeStreamToFile(connection.getInputStream(), targetFile, true);

        // Returning null tells the base class that no response object exists for this download.
        return null;
    }

    @Override
    protected Object parseResponse(final HttpResponse2 httpResponse) {
        return null;
    }

    public final String getContent() {
        return content;
    }

    private FileDownloadRequest(final Context context, final URL url, final File targetFile) {
        super(context, url);
        this.targetFile = targetFile;
    }

    /**
     * The resource URL string is parsed here, so a malformed URL throws MalformedURLException
     * before any request object exists.
     */
    public static FileDownloadRequest create(final Context context, final Resource resource, final File targetFile) throws MalformedURLException {
        final URL url = new URL(resource.getUrl());
        final FileDownloadRequest request = new FileDownloadRequest(context, url, targetFile);

        return request;
    }

}
