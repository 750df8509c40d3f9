package de.rendavia.mticket.common;

import android.net.Uri;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class UriHelper {
    public static String LOG_TAG = UriHelper.class.getSimpleName();

    private UriHelper() {}

    /**
     * Builds a URI with the host converted to ASCII (IDN); returns null on a syntax error.
     */
    public static URI toSafeUri(String url) {
        URI safeUri = null;
        try {
            URI uri = new URI(url);
            String host = IDN.toASCII(extractHost(url));
            safeUri = new URI(uri.getScheme(), uri.getUserInfo(), host, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException e) {
            LogCat.v(LOG_TAG, "URISyntaxException for url " + url + ": " + e.getMessage());
        }
        return safeUri;
    }

    private static String extractHost(String url) {
        String host = "";
        try {
            URL urlObject = new URL(url);
            host = urlObject.getHost();
        } catch (MalformedURLException e) { }
        return host;
    }


    /**
     * URL-encodes the map as key=value pairs joined by '&', skipping entries with a null key or value.
     */
    public static String buildQueryString(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        String paramSeparator = "";

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                try {
                    result.append(paramSeparator);
                    result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    paramSeparator = "&";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else {
                LogCat.w(LOG_TAG, "convertMapToUrlEncodedParams found invalid entry key="+entry.getKey()+" value="+entry.getValue());
            }

        }
        return result.toString();
    }
    
    /**
     * Prefixes a relative url with the backend's protocol and host.
     */
    public static String toAbsoluteUrl(String url){
    	if (!url.contains("://")) {
            try {
                Backend backend = BackendManager.getInstance();
                if (!"/".equals(backend.getHost().substring(backend.getHost().length() - 1)) && !"/".equals(url.substring(0, 1))) {
                    url = "/" + url;
                }

                URL fullUrl = new URL(backend.getProtocol(), backend.getHost(), url);
                url = fullUrl.toString();
            }
            catch (MalformedURLException e) {
                LogCat.e(LOG_TAG, "MalformedURLException in UriHelper.formatUrl() url="+url);
            }
        }
    	
    	return url;
    }

    /**
     * Returns whether the pathSegment is within this Uri.
     * @return True if the pathSegment is within this Uri.
     */
    public static boolean hasPathSegment(Uri uri, String pathSegment) {
        for (String segment : uri.getPathSegments()) {
            if (pathSegment.equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last segment of the path.
     */
    public static String getLastPathSegment(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(segments.size() - 1);
    }

    /**
     * Returns whether the Uri's host equals the given host.
     */
    public static boolean hostMatches(Uri uri, String host) {
        return host.equals(uri.getHost());
    }
}
