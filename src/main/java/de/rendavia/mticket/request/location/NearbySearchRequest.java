/*
 * Builds GET requests against a caller-supplied search address, either by coordinates or by free
 * text, and parses the JSON reply into a list of LocationData. Both factories append format=json
 * and URL-encode their parameters before passing the URL to the private constructor, so instances
 * are only made through create. Parsing never throws: any Gson failure is logged and turned into
 * an empty list.
 */
package de.rendavia.mticket.request.location;

import android.content.Context;
import android.location.Location;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.LocationData;
import de.rendavia.mticket.request.HtaccessGetRequest;
import de.rendavia.mticket.request.HttpResponse2;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NearbySearchRequest extends HtaccessGetRequest {

    private NearbySearchRequest(Context context, URL url) {
        super(context, url);
    }

    public static NearbySearchRequest create(Context context, String baseUrl, Location location) throws MalformedURLException {
        // Locale.US fixes the decimal separator to a dot whatever the device locale is. With up to
        // ten fraction digits and no padding, a latitude of 52.52 prints as "52.52" and 0.5 prints
        // as "0.5", not ".5".
        NumberFormat numberFormat = DecimalFormat.getInstance(Locale.US);
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(10);
        numberFormat.setMinimumIntegerDigits(1);

        StringBuilder url = new StringBuilder(baseUrl);
        url.append("?format=json");
        try {
            // Signs and dots pass through URLEncoder unchanged. A location at 52.52, 13.405
            // therefore gives baseUrl?format=json&lat=52.52&lon=13.405.
            url.append("&lat=").append(URLEncoder.encode(numberFormat.format(location.getLatitude()), "UTF-8"));
            url.append("&lon=").append(URLEncoder.encode(numberFormat.format(location.getLongitude()), "UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            e.printStackTrace();
        }
        return new NearbySearchRequest(context, new URL(url.toString()));
    }

    /** The places whose name matches the text, from a search (autocomplete) address. */
    public static NearbySearchRequest create(Context context, String baseUrl, String text) throws MalformedURLException {
        try {
            // Wrapping the encoding exception keeps MalformedURLException as the only checked
            // exception callers see. A text of "main st" is sent as q=main+st.
            return new NearbySearchRequest(context, new URL(baseUrl + "?format=json&q=" + URLEncoder.encode(text, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new MalformedURLException(e.getMessage());
        }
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
            // The anonymous TypeToken subclass keeps the element type List<LocationData> at
            // runtime, so Gson builds LocationData objects instead of generic maps.
            Type typeOfT = new TypeToken<List<LocationData>>() {
            }.getType();
            list = GsonProvider.getGson().fromJson(response.getBody(), typeOfT);
        }
        catch (Exception e) {
            // Any parsing error, including malformed JSON, is logged and replaced by an empty
            // list, so callers need no exception handling. An empty body gives null from Gson
            // rather than an error.
            LogCat.e(NearbySearchRequest.class.getSimpleName(), "createResponseObject failed: " + e.getMessage());
            list = new ArrayList<>();
        }

        return list;
    }
}
