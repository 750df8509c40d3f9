/*
 * Builds a free-text GET request against a caller-supplied address, appending format=json and the
 * URL-encoded term as q. It parses the JSON reply into a list of LocationData and falls back to an
 * empty list when parsing fails.
 */
package de.rendavia.mticket.request.location;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.LocationData;
import de.rendavia.mticket.request.HtaccessGetRequest;
import de.rendavia.mticket.request.HttpResponse2;

import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchRequest extends HtaccessGetRequest {

    private SearchRequest(Context context, URL url) {
        super(context, url);
    }

    /**
     * This method is declared to throw Exception, so both a malformed base address and an encoding
     * failure reach the caller unchanged. Spaces in the term become +.
     */
    public static SearchRequest create(Context context, String baseUrl, String searchTerm) throws Exception {
        URL url = new URL(baseUrl + "?format=json&q=" + URLEncoder.encode(searchTerm, "UTF-8"));
        return new SearchRequest(context, url);
    }

    @Override
    protected final Object parseResponse(HttpResponse2 response) {
        return parseList(response);
    }

    @Override
    protected final boolean shouldPrepare() {
        return true;
    }

    private List<LocationData> parseList(HttpResponse2 response) {
        List<LocationData> list;

        try {
            // The TypeToken subclass preserves List<LocationData> as the target type, so Gson
            // creates LocationData elements.
            Type typeOfT = new TypeToken<List<LocationData>>() {
            }.getType();
            list = GsonProvider.getGson().fromJson(response.getBody(), typeOfT);
        }
        catch (Exception e) {
            // The error is logged with the class name as tag and then swallowed, so callers cannot
            // tell a failed parse from an empty result.
            LogCat.e(SearchRequest.class.getSimpleName(), "createResponseObject failed: " + e.getMessage());
            list = new ArrayList<>();
        }

        return list;
    }
}
