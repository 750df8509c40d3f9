package com.ixvatro.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request run on its own thread: start reads the answer of getUrl, hands it to parse and
 * tells the listener the outcome.
 */
public abstract class HttpRequest implements Runnable
{
    private static final int TIMEOUT_MILLIS = 15000;

    protected final IHttpListener listener;
    private volatile boolean aborted;
    private Exception error;

    protected HttpRequest(IHttpListener listener)
    {
        this.listener = listener;
    }

    protected abstract String getUrl() throws IOException;

    /** Reads the answer's body (HTTP 200) into the request's results. */
    protected abstract void parse(String body) throws Exception;

    public void start()
    {
        new Thread(this, getClass().getSimpleName()).start();
    }

    /** The listener hears onAborted instead of the answer. */
    public void abort()
    {
        aborted = true;
    }

    public boolean isAborted()
    {
        return aborted;
    }

    /** Why the request failed; null when it did not. */
    public Exception getError()
    {
        return error;
    }

    @Override
    public void run()
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + connection.getURL());
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    body.write(buffer, 0, n);
                }
            }
            finally
            {
                connection.disconnect();
            }
            if (!aborted)
            {
                parse(body.toString("UTF-8"));
            }
        }
        catch (Exception ex)
        {
            error = ex;
        }
        if (aborted || error != null)
        {
            listener.onAborted(this);
        }
        else
        {
            listener.onResponseReceived(this);
        }
    }
}
