package de.rendavia.mticket.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Static helpers for HTTPS and streams: the socket factory and hostname verifier are
 * HttpsURLConnection's current defaults, and the read helpers drain a stream into bytes or a UTF-8
 * string, closing it.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    public static SSLSocketFactory getSslSocketFactory() {
        // Returns the default currently set on HttpsURLConnection, not a new factory.
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Reads the stream to its end and closes it; null for a null stream.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1; a 20000-byte body needs at least three
            // reads, e.g. 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs even when reading throws; the IOException still reaches the caller.
            in.close();
        }
    }

    /** As readBytes; null when the stream cannot be read. */
    public static byte[] readStream(InputStream in) {
        try {
            return readBytes(in);
        } catch (IOException e) {
            // The failure is swallowed, so callers cannot tell a failed read from a null stream.
            return null;
        }
    }

    public static String readString(InputStream in) throws IOException {
        byte[] bytes = readBytes(in);
        // Decodes as UTF-8 whatever charset the response declares; a null stream gives null.
        return bytes == null ? null : new String(bytes, "UTF-8");
    }
}
