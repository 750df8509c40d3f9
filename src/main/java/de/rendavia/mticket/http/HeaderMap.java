/*
 * Holds HTTP header value lists keyed by name, ignoring case, built either from a connection's
 * header map or from a Bundle, and turns them back into a Bundle.
 */
package de.rendavia.mticket.http;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP headers by name, names compared ignoring case.
 */
public class HeaderMap {

    /**
     * With CASE_INSENSITIVE_ORDER, "Content-Type" and "content-type" are the same key; if two
     * input names differ only in case, the later one wins.
     */
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public HeaderMap(Map<String, List<String>> fields) {
        // the status line comes under the null key
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            if (e.getKey() != null) {
                // Each list is copied, so later changes to the source map do not reach this one.
                headers.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
    }

    public HeaderMap(Bundle bundle) {
        for (String key : bundle.keySet()) {
            // Lists are kept as the Bundle returns them, without copying.
            headers.put(key, bundle.getStringArrayList(key));
        }
    }

    public boolean containsKey(String name) {
        return headers.containsKey(name);
    }

    public String getFirst(String name) {
        List<String> values = headers.get(name);
        // Null when the header is absent or has no values; otherwise only the first value, e.g.
        // ["a", "b"] gives "a".
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            bundle.putStringArrayList(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return bundle;
    }
}
