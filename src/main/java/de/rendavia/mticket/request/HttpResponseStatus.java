/*
 * Describes the outcome of a request as an integer code plus optional status text, server message,
 * exception and error dialog, and is Parcelable so it can travel inside HttpResponse2. Real HTTP
 * codes come straight from the connection. Negative values and 0 to 5 mark local failures, which
 * cannot clash with HTTP codes because those are three-digit numbers. The connection constructor
 * reads the response code and message, and maps one old-platform authentication error to 401.
 */
package de.rendavia.mticket.request;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.dialog.ErrorDialog;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpResponseStatus implements Parcelable {
    private static final String TAG = HttpResponseStatus.class.getSimpleName();

    public static final int OK = HttpURLConnection.HTTP_OK;
    public static final int BAD_REQUEST = HttpURLConnection.HTTP_BAD_REQUEST;
    public static final int UNAUTHORIZED = HttpURLConnection.HTTP_UNAUTHORIZED;
    public static final int FORBIDDEN = HttpURLConnection.HTTP_FORBIDDEN;
    public static final int NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;
    public static final int INTERNAL_SERVER_ERROR = HttpURLConnection.HTTP_INTERNAL_ERROR;
    public static final int SYSTEM_MAINTENANCE = HttpURLConnection.HTTP_UNAVAILABLE;

    public static final int NO_USER_LOGGED_IN = -2;
    public static final int UNKNOWN_ERROR = -1;

    public static final int NETWORK_UNREACHABLE = 0;
    @Deprecated
    public static final int NETWORK_NO_HTTP_RESPONSE = 1;
    public static final int NETWORK_CONNECTION_TIMEOUT = 2;
    public static final int NETWORK_SOCKET_TIMEOUT = 3;
    public static final int NETWORK_NO_INTERNET = 4;

    public static final int INVALID_SIGNATURE = 5;

    /**
     * These share their numbers with HTTP 409 and 410, so a server response with either code reads
     * as one of these outdated-version states.
     */
    public static final int OUTDATED_APP_VERSION = 409;
    public static final int OUTDATED_OS_VERSION = 410;

    private int status_code;
    /**
     * Both start empty rather than null, though the connection constructor and the setters can
     * store null.
     */
    private String status_code_msg = "";
    private String server_message = "";
    private Throwable exception;
    private ErrorDialog mErrorDialog;

    /**
     * Generates a "unknown status"
     */
    public HttpResponseStatus() {
        setStatusCode(UNKNOWN_ERROR);
    }

    public HttpResponseStatus(int statusCode) {
        setStatusCode(statusCode);
    }

    private HttpResponseStatus(Parcel in) {
        status_code = in.readInt();
        status_code_msg = in.readString();
        server_message = in.readString();
        // Fields are read in the same order that writeToParcel writes them; changing one side
        // without the other corrupts every later field.
        exception = (Throwable) in.readSerializable();
        mErrorDialog = in.readParcelable(ErrorDialog.class.getClassLoader());
    }

    public HttpResponseStatus(HttpURLConnection connection) throws IOException {
        try{
            setStatusCode( connection.getResponseCode() );
        } catch (IOException e) {
            // Below KitKat, an IOException whose message mentions an authentication challenge is
            // taken as a 401 whose WWW-Authenticate header is missing; any other IOException is
            // rethrown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
                LogCat.w(TAG, "getResponseStatus(): Response header \"WWW-Authenticate\" is missing");
                setStatusCode(UNAUTHORIZED);
            } else {
                throw e;
            }
        }
        // Runs after either path, so a status mapped to 401 still gets whatever message the
        // connection reports.
        setStatusCodeMessage(connection.getResponseMessage());
    }

    public int getStatusCode() {
        return status_code;
    }

    public void setStatusCode(int statusCode) {
        this.status_code = statusCode;
    }

    public String getStatusCodeMessage() {
        return status_code_msg;
    }

    public void setStatusCodeMessage(String statusCodeMessage) {
        this.status_code_msg = statusCodeMessage;
    }

    public boolean hasServerMessage() {
        // isGraphic rejects empty and whitespace-only strings, so a message made only of spaces
        // counts as none.
        return server_message != null && TextUtils.isGraphic(server_message);
    }

    public String getServerMessage() {
        return server_message;
    }

    public void setServerMessage(String serverMessage) {
        this.server_message = serverMessage;
    }

    public boolean hasException() {
        return exception != null;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean hasExceptionMessage() {
        return hasException() && exception.getMessage() != null && TextUtils.isGraphic(exception.getMessage());
    }

    public String getExceptionMessage() {
        // Assumes an exception is set; callers check hasException or hasExceptionMessage first.
        return exception.getMessage();
    }

    public void setErrorDialog(ErrorDialog errorDialog) {
        mErrorDialog = errorDialog;
    }

    public ErrorDialog getErrorDialog() {
        return mErrorDialog;
    }

    @Override
    public String toString() {
        String m = HttpResponseStatus.class.getSimpleName() + "{";
        m += "status_code = " + status_code;
        m += ", status_code_msg = " + status_code_msg;
        if (hasServerMessage()) {
            m += ", server_message = " + server_message;
        }
        if (hasException()) {
            m += ", exception = " + exception.getClass().getSimpleName() + ": " + exception.getMessage();
        }
        m += "}";
        return m;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status_code);
        dest.writeString(status_code_msg);
        dest.writeString(server_message);
        // The exception goes through Java serialization, so the reading side restores a copy whose
        // class must be loadable there.
        dest.writeSerializable(exception);
        dest.writeParcelable(mErrorDialog, flags);
    }

    public static final Creator<HttpResponseStatus> CREATOR
            = new Creator<HttpResponseStatus>() {
        public HttpResponseStatus createFromParcel(Parcel in) {
            return new HttpResponseStatus(in);
        }

        public HttpResponseStatus[] newArray(int size) {
            return new HttpResponseStatus[size];
        }
    };
}
