package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.exception.MissingPasswordException;
import de.rendavia.android.libesp.exception.MissingUsernameException;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.common.SignatureUtil;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.model.dialog.ErrorDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Creates a authenticated request for the REST API. The Android Shop URL has to be provided.
 * 
 * @param <T> The type, which the caller is expecting
 */
public abstract class SignedJsonRequest<T> extends PostRequest<T> {

    protected static final String TAG4 = SignedJsonRequest.class.getSimpleName();
    /**
     * Locale.US keeps day and month names in English whatever the device language is. The literal
     * 'GMT' is only correct because the static block sets the zone.
     */
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    static {
        // Without this the time would be formatted in the device zone but still be labelled GMT.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private String username = null;

    private String password = null;

    /**
     * Read only in validateResponse; true unless disableAutoLogin was called.
     */
    private boolean autoLogin = true;

    /**
     * Creates a new request instance with an empty JSON body.
     * 
     * @param context The context to ask for the login status
     * @param url The request URL
     */
    public SignedJsonRequest(Context context, URL url) {
        super(context, url);
        // The empty JSON object is also what beforeSend signs as the body.
        setJsonBody("{}");
    }

    /**
     * Creates a new request instance with the given POST body.
     * 
     * @param context The context to ask for the login status
     * @param url The request URL
     * @param body The content of the POST body
     */
    public SignedJsonRequest(Context context, URL url, String body) {
        super(context, url);
        setJsonBody(body);
    }

    @Override
    protected void prepareAuthentication() throws ServiceException {
        // Credentials from setCredentials win over stored ones for USER_PASSWORD. Any other type
        // not listed accepts only credentials from setCredentials.
        switch (LoginHelper.getAuthType(getContext())) {
        case USER_PASSWORD: {
            if (username != null && password != null) {
                // Use given credentials
                applyStoredCredentials();
            } else {
                // Use stored credentials
                String username;
                String password;
                try {
                    username = LoginHelper.getUsername(getContext());
                    password = LoginHelper.getPassword(getContext());
                } catch (MissingUsernameException e) {
                    // Either missing value ends with the same exception, naming only the URL path.
                    throw new ServiceException("Authentication required for Service: " + url.getPath());
                } catch (MissingPasswordException e) {
                    throw new ServiceException("Authentication required for Service: " + url.getPath());
                }
                setBasicAuth(username + ":" + password);
            }
            break;
        }
        case ANONYMOUS:
            applyAnonymousHeader();
            break;
        case TCONNECT:
            connection.addRequestProperty("Authorization", "Bearer " + LoginHelper.getTconnectAccessToken(getContext()));
            break;
        default:
            if (username == null || password == null) {
                throw new ServiceException("Authentication required for Service: " + url.getPath());
            }

            setBasicAuth(username + ":" + password);
            break;
        }
    }

    /**
     * Uses only the values from setCredentials and fails if either is null.
     */
    protected final void applyStoredCredentials() throws ServiceException {
        String username = this.username;
        String password = this.password;
        if (username == null || password == null) {
            throw new ServiceException("Username or password not specified");
        }
        setBasicAuth(username + ":" + password);
    }

    protected final void applyAnonymousHeader() {
        connection.addRequestProperty("X-RenteRo-Anonymous", "1");
    }

    /**
     * Sets the credentials that will be used by this request.
     * 
     * @param username The username
     * @param password The password
     */
    public final void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Keeps the stored login when the server returns 401.
     */
    public final void disableAutoLogin() {
        autoLogin = false;
    }

    /**
     * Returns an empty string, if the input is null.
     * 
     * @param str Input string
     * @return Empty String instead of null or input otherwise
     */
    private static String nullToEmpty(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Set JSON as POST body.
     * 
     * @param jsonBody JSON Object as String
     */
    private void setJsonBody(String jsonBody) {
        if (jsonBody == null || jsonBody.length() == 0) {
            // An empty body is sent as an empty JSON object
            jsonBody = "{}";
        }
        setPostBody(jsonBody, "application/json; charset=utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The length is counted in bytes rather than characters, so "{}" gives 2 and multibyte
        // characters add more than one each.
        connection.setRequestProperty("Content-Length", String.valueOf(jsonBody.getBytes().length));
        // Kept so that beforeSend signs exactly the body that was sent.
        requestBody = jsonBody;
    }

    @Override
    protected final void beforeSend() {
        // The date comes from AppSyncHelper's server time rather than System.currentTimeMillis.
        long time = AppSyncHelper.getServerTimeMillis(getContext());
        String dateString;
        synchronized (DATE_FORMAT) {
            dateString = DATE_FORMAT.format(new Date(time));
        }
        // This must be set before the header string is built, because that string reads it back
        // from the connection.
        connection.setRequestProperty("X-Eos-Date", dateString);

        HttpURLConnection con = connection;
        String bodySignature = SignatureUtil.sign(requestBody, BackendManager.getInstance().getSignatureKey());
        int port = con.getURL().getPort();
        if (port == -1) {
            port = con.getURL().getDefaultPort();
        }
        // There are always ten fields joined by "|". An unset header adds an empty field rather
        // than dropping one, so the positions never shift. Authorization and the other headers
        // must already be set when this runs, or they are signed as empty. Reordering or adding a
        // field changes every signature.
        String headerString = bodySignature + "|" + con.getURL().getHost() + "|" + port + "|" + con.getURL().getPath() + "|"
                + nullToEmpty(con.getRequestProperty("X-Eos-Date")) + "|" + nullToEmpty(con.getRequestProperty("Content-Type")) + "|"
                + nullToEmpty(con.getRequestProperty("Authorization")) + "|" + nullToEmpty(con.getRequestProperty("X-RenteRo-Anonymous"))
                + "|" + nullToEmpty(con.getRequestProperty("X-EOS-SSO")) + "|" + nullToEmpty(con.getRequestProperty("User-Agent"));
        connection.setRequestProperty("X-Api-Signature", SignatureUtil.sign(headerString, BackendManager.getInstance().getSignatureKey()));
    }

    @Override
    protected void afterResponse(HttpResponse2 response) throws SignatureException {

        String body = response.getBody();

        // The expected value signs the body, X-Eos-Date and Content-Type of the response, then
        // signs that joined string again.
        String bodySignature = SignatureUtil.sign(body, BackendManager.getInstance().getSignatureKey());
        bodySignature += "|" + nullToEmpty(response.getHeader("X-Eos-Date")) + "|" + nullToEmpty(response.getHeader("Content-Type"));
        String serverSignature = SignatureUtil.sign(bodySignature, BackendManager.getInstance().getSignatureKey());
        String apiSignature = response.getHeader("X-Api-Signature");
        // The comparison ignores case. A missing X-Api-Signature header also fails, because
        // equalsIgnoreCase(null) is false.
        if (!serverSignature.equalsIgnoreCase(apiSignature)) {
            throw new SignatureException("API-Signature " + apiSignature + " of Server response is invalid");
        }
    }

    @Override
    protected void validateResponse(HttpResponse2 response) throws HttpResponseException {
        HttpResponseStatus status = response.getStatus();
        int statusCode = status.getStatusCode();

        // Logout only happens without setCredentials, with auto login on, for USER_PASSWORD or
        // TCONNECT, and only while logged in.
        if (statusCode == 401 && username == null && autoLogin) {
            MobileShopAuthType authType = LoginHelper.getAuthType(getContext());
            if ((authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.TCONNECT)
                    && LoginHelper.isAuthenticated(getContext())) {
                // Unauthorized
                LoginHelper.logout(getContext());
            }
        }

        // Every status other than 200 throws, including 401 and other 2xx codes.
        if (statusCode != 200) {
            // Parse error dialog
            String body = response.getBody();
            if (body != null && body.length() > 0) {
                try {
                    // When the body parses, the server's error dialog travels with the exception
                    // on the status.
                    ErrorDialog errorDialog = GsonProvider.getGson().fromJson(body, ErrorDialog.class);
                    status.setErrorDialog(errorDialog);
                } catch (JsonParseException e) {
                    // Ignore, body is not a valid JSON
                }
            }
            throw new HttpResponseException(response);
        }
    }
}
