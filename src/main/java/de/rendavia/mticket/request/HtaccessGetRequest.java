/*
 * Base for GET requests that authenticate with HTTP basic auth credentials looked up by URL.
 * prepareAuthentication takes the first stored credential matching the URL and sets the
 * Authorization header. validateResponse accepts 200, logs a 401 without throwing and throws for
 * anything else. The credential kept in htaccessEntry lets the 401 log say whether credentials
 * were missing or wrong. Subclasses decide through shouldPrepare whether prepareAuthentication
 * runs at all.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.model.auth.AuthCredential;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.repository.DatabaseLogger;
import de.rendavia.mticket.repository.auth.CredentialRepository;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

public abstract class HtaccessGetRequest<T> extends AbstractHttpRequest<T> {

    private AuthCredential htaccessEntry;

    public HtaccessGetRequest(Context context, URL url) {
        super(context, url);
    }

    @Override
    protected final void configureConnection(HttpURLConnection connection) {
        try {
            connection.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void validateResponse(HttpResponse2 httpResponse)
            throws HttpResponseException {
        switch (httpResponse.getStatus().getStatusCode()) {
            case HttpResponseStatus.OK:
                break;
            // A 401 is not thrown, so execute still passes the response on to parseResponse, which
            // then sees the unauthorized status.
            case HttpResponseStatus.UNAUTHORIZED:
                logAuthenticationFailure();
                break;
            default:
                throw new HttpResponseException(httpResponse);
        }
    }

    @Override
    protected final void prepareAuthentication(){
        List<AuthCredential> entries = new CredentialRepository(getContext(),
                DatabaseProvider.getInstance(getContext())).findByUrl(url);
        // With no match, no Authorization header is sent and htaccessEntry stays null.
        if (entries.size() > 0){
            htaccessEntry = entries.get(0);
            setBasicAuth(htaccessEntry.getUsername() + ":" + htaccessEntry.getPassword());
        }
    }

    protected final void logAuthenticationFailure() {
        // Null means either that no credential was found or that prepareAuthentication never ran
        // because shouldPrepare returned false.
        if (htaccessEntry == null) {
            LogCat.e(TAG, "logMissingHtaccessStorageEntry() Authentication failed! "
                    + "No HtaccessStorageEntries available for " + url.toString());
            LogEntry logEntry = new LogEntry(LogEntry.LogLevel.LEVEL_WARNING, "Found no HtaccessStorageEntries");
            logEntry.setDetails("Found no HtaccessStorageEntries for uri " + url.toString());
            new DatabaseLogger(getContext(), DatabaseProvider.getInstance(getContext())).log(logEntry);
        } else {
            LogCat.e(TAG, "logWrongHtaccessStorageEntry() Authentication failed! "
                    + "The HtaccessStorageEntry for the host " + htaccessEntry.getHost() + " seems to be wrong");
            LogEntry logEntry = new LogEntry(LogEntry.LogLevel.LEVEL_WARNING, "Wrong HtaccessStorageEntry");
            // The stored password is left out of the log; only host, username and realm are
            // recorded.
            logEntry.setDetails("Wrong HtaccessStorageEntry for uri " + url.toString() + " host=" + htaccessEntry.getHost()
                    + ", username= " + htaccessEntry.getUsername() + ", realm= " + htaccessEntry.getRealm());
            new DatabaseLogger(getContext(), DatabaseProvider.getInstance(getContext())).log(logEntry);
        }
    }

    @Override
    protected final void beforeSend() {}

    @Override
    protected final void afterResponse(HttpResponse2 httpResponse) throws SignatureException {}
}
