/*
 * Performs one HTTP exchange with the ticketing server and keeps the status and the JSON reply for
 * the caller. The constructor chooses the method from whether a body is given. run sends the body,
 * reads the reply from the normal or the error stream, and then calls the listener on the same
 * thread. Subclasses supply the path and body and read their results from getAnswer.
 * createMentzTicketingError turns a failed status into an error for display, and any exception
 * during the exchange is recorded as status -1.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One call to the ticketing server (AppConfig.MentzTicketing_BaseUrl + path): JSON in and out,
 * the customer's token as "Authorization: Bearer". request() runs it on its own thread and tells
 * the listener; run() runs it on the caller's thread. HTTP 200 is success; otherwise the answer's
 * "message" is the server's text for the user (401: refused sign-in or token, 402: payment refused).
 */
public abstract class AbstractMentzTicketingRequest implements Runnable
{
    public interface MentzTicketingRequestListener
    {
        void onRequestFailed(AbstractMentzTicketingRequest request);

        void onRequestFinished(AbstractMentzTicketingRequest request);
    }

    /**
     * The same limit applies to connecting and to reading, so a silent server can hold the thread
     * for up to 15 s in each phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final MentzTicketingError.Process process;
    private final String method;
    private final String path;
    private final String token;
    private final JsonObject body;
    private final MentzTicketingRequestListener listener;
    /**
     * 0 until run finishes, -1 after an exception, otherwise the HTTP status code.
     */
    private int status;
    /**
     * Starts as an empty object, so getAnswer never returns null, even before run or after a
     * failure.
     */
    private JsonObject answer = new JsonObject();

    /** body: null for a GET. */
    protected AbstractMentzTicketingRequest(MentzTicketingError.Process process, String path, String token, JsonObject body, MentzTicketingRequestListener listener)
    {
        this.process = process;
        this.method = body == null ? "GET" : "POST";
        this.path = path;
        this.token = token;
        this.body = body;
        this.listener = listener;
    }

    public void request()
    {
        // The thread is named after the concrete subclass, and the listener is called on this new
        // thread, not on the thread that called request.
        new Thread(this, getClass().getSimpleName()).start();
    }

    @Override
    public void run()
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getInstance().MentzTicketing_BaseUrl + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            // Without a token, the request goes out with no Authorization header.
            if (token != null)
            {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream())
                {
                    // The body is written as UTF-8 bytes to match the charset declared in
                    // Content-Type.
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            try
            {
                // getResponseCode sends the request and blocks until the reply's status line
                // arrives.
                status = connection.getResponseCode();
                // For a status of 400 or more, HttpURLConnection gives the body only through
                // getErrorStream. That stream can be null, and then the loop below reads nothing.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the reply in chunks of up to 8 KB until the stream ends.
                for (int n; in != null && (n = in.read(buffer)) > 0; )
                {
                    read.write(buffer, 0, n);
                }
                // Text that is not JSON throws a runtime exception, so even an HTTP 200 with such
                // a body ends as status -1. A reply that parses but is not an object, for example
                // an array, leaves the empty answer in place.
                JsonElement parsed = JsonParser.parseString(read.toString("UTF-8"));
                answer = parsed.isJsonObject() ? parsed.getAsJsonObject() : answer;
            }
            finally
            {
                // Runs even when reading or parsing throws, so the connection is released on every
                // path.
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException ex)
        {
            // A bad URL, a timeout, a write or read error, or unparsable JSON all end here as "no
            // reply".
            status = -1;
        }
        // The listener is optional; a caller using run directly can check isSuccessful afterwards.
        if (listener != null)
        {
            if (isSuccessful())
            {
                listener.onRequestFinished(this);
            }
            else
            {
                listener.onRequestFailed(this);
            }
        }
    }

    public boolean isSuccessful()
    {
        // Only exactly 200 counts as success; 201 or 204 are treated as failures.
        return status == HttpURLConnection.HTTP_OK;
    }

    /** The server's answer (empty when there was none). */
    public JsonObject getAnswer()
    {
        return answer;
    }

    public MentzTicketingError createMentzTicketingError()
    {
        // 401 maps to AUTHORIZATION, 402 to PAYMENT and -1 to NETWORK. Every other status,
        // including 0 before run and any 3xx, other 4xx or 5xx, maps to SERVER.
        MentzTicketingError.ErrorType type = status == 401 ? MentzTicketingError.ErrorType.AUTHORIZATION
                : status == 402 ? MentzTicketingError.ErrorType.PAYMENT
                : status < 0 ? MentzTicketingError.ErrorType.NETWORK : MentzTicketingError.ErrorType.SERVER;
        // The server's message is used only when there was a reply (status > 0); a network failure
        // gets no message.
        String message = answer.has("message") && status > 0 ? answer.get("message").getAsString() : null;
        return new MentzTicketingError(process, type, message);
    }
}
