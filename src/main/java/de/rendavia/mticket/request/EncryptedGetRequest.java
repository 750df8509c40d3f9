/*
 * Reads GET responses whose body is AES-encrypted and gzip-compressed, turning them into
 * plain-text responses, and falls back to a signed JSON request when that fails. readResponse
 * replaces the base version: it does not call validateResponse or afterResponse. Instead it writes
 * an error entry to the database for statuses of 400 or above, or for bodies that cannot be
 * unpacked. Whenever no decrypted response was built, fetchFallbackResponse runs the subclass's
 * fallback request synchronously and returns its response instead.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.support.annotation.NonNull;

import de.rendavia.mticket.common.CipherUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.http.HeaderMap;
import de.rendavia.mticket.http.HttpUtils;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.repository.DatabaseLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class EncryptedGetRequest<T> extends HtaccessGetRequest<T> {

    private static final String TAG6 = EncryptedGetRequest.class.getSimpleName();

    public EncryptedGetRequest(Context context, URL url) {
        super(context, url);
    }

    @Override
    protected final HttpResponse2 readResponse(HttpURLConnection connection)
        throws HttpResponseException, SignatureException, IOException {

        HttpResponse2 encryptedResponse = null;

        HttpResponseStatus httpResponseStatus = new HttpResponseStatus(connection);
        HeaderMap headerMap = new HeaderMap(connection.getHeaderFields());

        // Only statuses below 400 are read from the input stream; for the others no body is read,
        // and the error branch leads to the fallback.
        if (httpResponseStatus.getStatusCode() < HttpResponseStatus.BAD_REQUEST) {
            byte[] response = HttpUtils.readBytes(connection.getInputStream());

            // Decrypts first and then gunzips, the reverse of compressing and then encrypting.
            byte[] decryptedResponse = CipherUtils.decryptAes(response, CipherUtils.getCipherKey());

            String decryptedString;

            try {
                // A failure here leaves decryptedString null, which logs an error entry and
                // triggers the fallback below.
                decryptedString =
                    CipherUtils.gunzip(decryptedResponse);
            } catch (Exception e) {
                LogCat.stackTrace(TAG6, e);
                decryptedString = null;

                LogEntry logEntry =
                    new LogEntry(LogEntry.LogLevel.LEVEL_ERROR, "Response from " + getRequestName() + " could not be decrypted");
                logEntry.setDetails(
                    "Response from " + getRequestName() + " could not be decrypted. url=" + url );
                DatabaseLogger logger =
                    new DatabaseLogger(getContext(), DatabaseProvider.getInstance(getContext()));
                logger.log(logEntry);
            }

            if (decryptedString != null) {
                encryptedResponse =
                    new HttpResponse2(httpResponseStatus, headerMap, decryptedString);
            }
        } else {
            LogEntry logEntry = new LogEntry(LogEntry.LogLevel.LEVEL_ERROR,
                "StatusCode " + httpResponseStatus.getStatusCode() + " for " + getRequestName() + " returned");
            logEntry.setDetails("StatusCode "
                + httpResponseStatus.getStatusCode() + " ("
                + httpResponseStatus.getStatusCodeMessage() + ") for "
                + getRequestName() + " returned. url=" + url );
            DatabaseLogger logger =
                new DatabaseLogger(getContext(), DatabaseProvider.getInstance(getContext()));
            logger.log(logEntry);
        }


        if (encryptedResponse == null) {
            // if decrypted response is null try fallback method
            encryptedResponse = fetchFallbackResponse();
        }
        connection.disconnect();

        // The server time offset is taken from whichever response is returned, measured against
        // this request's start time; null only occurs when the fallback hit a ServiceException.
        if(encryptedResponse != null) {
            updateServerTime(encryptedResponse);
        }

        return encryptedResponse;
    }

    @NonNull
    protected String getRequestName() {
        // Subclasses can override this name, which appears only in the log entries written by
        // readResponse.
        return "RenteRoStaticGetRequest";
    }

    private HttpResponse2 fetchFallbackResponse()
            throws HttpResponseException, SignatureException, IOException {
        SignedJsonRequest<T> fallbackRequest = getFallbackRequest();
        HttpResponse2 fallbackResponse;
        // Only ServiceException is caught and turned into a null response; HTTP, signature and IO
        // errors from the fallback reach the caller of execute.
        try {
            fallbackRequest.execute();
            fallbackResponse = fallbackRequest.getResponse();
        } catch (ServiceException e) {
            LogCat.stackTrace(TAG6, e);
            fallbackResponse = null;
        }
        return fallbackResponse;
    }

    public abstract SignedJsonRequest<T> getFallbackRequest();
}
