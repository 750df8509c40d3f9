/*
 * Holds the status, headers and body of one HTTP exchange, or a synthetic status describing why no
 * exchange took place, and can be passed between Android components as a Parcelable. It is built
 * from a finished connection, from an already decoded status, headers and body, or from a
 * Throwable thrown by a request. The two body-carrying constructors go through storeBody, which
 * pulls a server error message out of a JSON body for any non-200 status. getServerTimeOffset
 * compares the Date header with a client timestamp to give the server's clock offset.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.ConnectivityUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.http.HeaderMap;
import de.rendavia.mticket.http.HttpUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.SSLException;

@SuppressWarnings({"WeakerAccess", "unused"})
public class HttpResponse2 implements Parcelable {

    private static final String TAG = HttpResponse2.class.getSimpleName();

    private HttpResponseStatus status;
    private String body;
    private HeaderMap headers;

    public HttpResponse2(HttpURLConnection connection) throws IOException {
        status = new HttpResponseStatus(connection);
        headers = new HeaderMap(connection.getHeaderFields());

        String body = null;
        try {
            // Statuses below 400 have their body on the input stream and all others on the error
            // stream; HttpURLConnection throws when the input stream is requested for an error
            // status.
            body = HttpUtils.readString((status.getStatusCode() < 400) ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            /*
             * we could not read the full entity e.g. due to an http error or a http compression problem. this could be
             * a serious problem for later processing (e.g. for a invalid signature check), but we can't do anything
             * about it here.
             */
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + " while reading input stream. " + e.getMessage(), e);
        }
        // Reaches storeBody with a null body when reading failed, so parseErrorMessage finds
        // nothing and the server message becomes null.
        storeBody(body);
    }

    public HttpResponse2(HttpResponseStatus status, HeaderMap headers, String body){
        this.status = status;
        this.headers = headers;
        storeBody(body);
    }

    public HttpResponse2(Context context, Throwable e) {
        // An HttpResponseException carries a real response, so its status, headers and body are
        // reused as they are and no exception is attached.
        if (e instanceof HttpResponseException) {
            HttpResponseException he = (HttpResponseException) e;
            this.status = he.getResponse().status;
            this.headers = he.getResponse().headers;
            this.body = he.getResponse().body;
        } else {
            if (e instanceof ConnectException) {
                this.status = new HttpResponseStatus(HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT);
            } else if (e instanceof SocketTimeoutException) {
                this.status = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);
            } else if (e instanceof SSLException) {
                // SSL failures are reported with the same socket-timeout code as read timeouts.
                this.status = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);
            } else if (e instanceof SignatureException) {
                this.status = new HttpResponseStatus(HttpResponseStatus.INVALID_SIGNATURE);
            } else if (e instanceof UnknownHostException) {
                // An unresolvable host is reported as unreachable when the device has a
                // connection, and as no internet otherwise.
                if (ConnectivityUtils.isConnected(context)) {
                    this.status = new HttpResponseStatus(HttpResponseStatus.NETWORK_UNREACHABLE);
                } else {
                    this.status = new HttpResponseStatus(HttpResponseStatus.NETWORK_NO_INTERNET);
                }
            } else {
                this.status = new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR);
            }
            this.status.setException(e);
        }
    }

    private void storeBody(String body) {
        this.body = body;
        // Only non-200 responses are searched for a server message; a 200 keeps the status's
        // existing message, which is empty by default.
        if (status.getStatusCode() != HttpResponseStatus.OK) {
            status.setServerMessage( parseErrorMessage() );
            if (status.hasServerMessage()) {
                LogCat.w(TAG, "Server responds with: " + status.getServerMessage());
            }
        }
    }

    /**
     * Returns the difference of the server time to the recent system time
     *
     * @return The difference to the server and local system time in milliseconds,
     *         or "0" if the difference could not be calculated
     */
    public final long getServerTimeOffset(long clientTime){
        long ret = 0;
        String date = getHeader("Date");
        if (date == null) {
            return ret;
        }
        try{
            SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            // A positive result means the server clock is ahead: a Date of 10:00:05 GMT against a
            // client time of 10:00:00 GMT gives 5000. Any parse error leaves the result at 0.
            ret = df.parse(date).getTime() - clientTime;
        } catch (IllegalArgumentException e) {
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + " in getServerTimeOffset: " + e.getMessage(), e);
        } catch (ParseException e) {
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + " in getServerTimeOffset: " + e.getMessage(), e);
        }
        return ret;
    }

    public final String getBody() {
        return body;
    }

    @NonNull
    public final HttpResponseStatus getStatus() {
        return status;
    }

    public final String getHeader(String key) {
        // Also covers responses built from a non-HTTP Throwable, whose headers stay null.
        if (headers != null && headers.containsKey(key)) {
            return headers.getFirst(key);
        }
        return null;
    }

    private String parseErrorMessage() {
        String contentType = getHeader("Content-Type");
        // The body must be non-empty and the Content-Type must start with application/json, so a
        // value such as application/json; charset=utf-8 qualifies.
        if (body != null && body.length() > 0 && contentType != null && contentType.startsWith("application/json")) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(body);
                if (element.isJsonObject()) {
                    JsonObject json = element.getAsJsonObject();
                    // For a body of {"message":"Expired"} this returns Expired; a missing,
                    // non-string or nested message yields null.
                    if (json.has("message")) {
                        element = json.get("message");
                        if (element.isJsonPrimitive()) {
                            JsonPrimitive message = (JsonPrimitive) element;
                            if (message.isString()) {
                                return message.getAsString();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogCat.stackTrace(TAG, "getErrorMessageFromServer() parsing of json body failed", e);
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(status, 0);
        // Null headers are written as an empty bundle so the Parcel constructor always has one to
        // wrap; the write order here must match the read order there.
        dest.writeBundle(headers != null ? headers.toBundle() : new Bundle());
        dest.writeString(body);
    }

    private HttpResponse2(Parcel in) {
        status = in.readParcelable(HttpResponseStatus.class.getClassLoader());
        headers = new HeaderMap(in.readBundle());
        body = in.readString();
    }

    public static final Parcelable.Creator<HttpResponse2> CREATOR = new Parcelable.Creator<HttpResponse2>() {
        @Override
        public HttpResponse2 createFromParcel(Parcel in) {
            return new HttpResponse2(in);
        }

        @Override
        public HttpResponse2[] newArray(int size) {
            return new HttpResponse2[size];
        }
    };
}
