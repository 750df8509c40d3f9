/*
 * Builds the GET address for a planner request and turns the JSON answer into an object that the
 * subclass reads. A subclass passes its request name to the constructor, fills parameters (setTime
 * adds date and time) and implements parse(JsonObject), which the parse(String) override calls.
 * The shared Gson reads every long field either as a plain number or as wall-clock text.
 */
package com.ixvatro.efa.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A request to the active journey planner (AppConfig.EfaConfigs under
 * ProfileManager.getActiveEfaKey): GET EFA_BaseUrl + request name with its parameters, answered
 * in JSON whose places, lines and trips carry the fields of com.ixvatro.efa.basic.
 */
public abstract class EfaRequest extends HttpRequest
{
    private static final String WIRE_TIME = "yyyy-MM-dd'T'HH:mm";

    /** Reads the models; their times come as the planner's wall clock and are kept in milliseconds. */
    protected static final Gson GSON = new GsonBuilder().registerTypeAdapter(long.class, new TypeAdapter<Long>()
    {
        @Override
        public void write(JsonWriter out, Long value) throws IOException
        {
            out.value(value);
        }

        @Override
        public Long read(JsonReader in) throws IOException
        {
            // Numbers are taken as milliseconds as they stand; only strings are parsed as time
            // text.
            if (in.peek() != JsonToken.STRING)
            {
                return in.nextLong();
            }
            try
            {
                // The format carries no zone, so the text is read in the device's default time
                // zone. A new SimpleDateFormat is made for each value because that class is not
                // thread-safe and must not be shared.
                return new SimpleDateFormat(WIRE_TIME, Locale.US).parse(in.nextString()).getTime();
            }
            catch (ParseException ex)
            {
                // A malformed time becomes an IOException, so reading the models stops rather than
                // storing a wrong time.
                throw new IOException(ex);
            }
        }
    }).create();

    private final String requestName;
    /**
     * LinkedHashMap keeps the parameters in insertion order, which is their order in the URL;
     * putting an existing key again replaces its value in place.
     */
    protected final Map<String, String> parameters = new LinkedHashMap<>();

    protected EfaRequest(String requestName, IHttpListener listener)
    {
        super(listener);
        this.requestName = requestName;
    }

    /** Asks for this moment of the device's clock (itdDate, itdTime). */
    protected void setTime(long millis)
    {
        Date time = new Date(millis);
        // Both parts use the device's default time zone, so a moment at 07:05 local time gives
        // itdTime 0705.
        parameters.put("itdDate", new SimpleDateFormat("yyyyMMdd", Locale.US).format(time));
        parameters.put("itdTime", new SimpleDateFormat("HHmm", Locale.US).format(time));
    }

    @Override
    protected String getUrl() throws IOException
    {
        // The base address is looked up on each call, so a change of the active profile applies to
        // the next request. It is joined directly to the request name with no separator added.
        String base = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).EFA_BaseUrl;
        StringBuilder url = new StringBuilder(base).append(requestName).append("?outputFormat=JSON");
        for (Map.Entry<String, String> p : parameters.entrySet())
        {
            // Only values are URL-encoded, not keys: boundingBox 1.00000:2.00000:... goes out as
            // 1.00000%3A2.00000%3A..., and spaces become +.
            url.append('&').append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        return url.toString();
    }

    @Override
    protected void parse(String body)
    {
        // The whole body must be a JSON object; getAsJsonObject throws for any other top-level
        // value.
        parse(JsonParser.parseString(body).getAsJsonObject());
    }

    protected abstract void parse(JsonObject answer);
}
