/*
 * Turns a JSON date value into a java.util.Date for Gson. Strings are parsed with a fixed pattern
 * in the backend's time zone, and numbers are read as milliseconds since the epoch. Any value it
 * cannot read yields null rather than an exception, so a bad date leaves the target field empty.
 */
package de.rendavia.mticket.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateDeserializer implements JsonDeserializer {
    private static final String TAG = DateDeserializer.class.getSimpleName();
    private DateFormat dateFormat;

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseDate(json);
    }

    public DateDeserializer() {
        this("yyyy-MM-dd HH:mm:ss");
    }

    private DateDeserializer(String pattern) {
        // Locale.ENGLISH keeps parsing independent of the device locale. The zone from Backend
        // makes a string without an offset count as backend local time, not device time.
        this.dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        BackendManager.getInstance();
        this.dateFormat.setTimeZone(Backend.getTimeZone());
    }

    private Date parseDate(JsonElement element) throws JsonParseException {
        Date date = null;
        try {
            if (element.isJsonPrimitive()) {
                JsonPrimitive prim = element.getAsJsonPrimitive();
                if (prim.isString()) {
                    return this.dateFormat.parse(prim.getAsString());
                }
                if (prim.isNumber()) {
                    // A number such as 1500 becomes a Date 1.5 seconds after the epoch.
                    return new Date(prim.getAsLong());
                }
                return null;
            }
        } catch (ParseException e) {
            LogCat.e(TAG, "deserialize " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // Reached for JSON null, objects, arrays and strings that fail to parse, all giving null.
        return date;
    }
}
