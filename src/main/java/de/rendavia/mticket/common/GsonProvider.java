/*
 * Holds one lazily built Gson with adapters registered for Date, Integer, TicketElement,
 * ProductOption and FieldData, plus helpers that test and normalize JsonElement values. getGson is
 * synchronized, so concurrent first calls build only one instance, and later calls return that
 * same object. normalizeJson turns a string holding JSON text into the object it encodes, and
 * always returns a non-null object.
 */
package de.rendavia.mticket.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.rendavia.mticket.json.adapters.DateDeserializer;
import de.rendavia.mticket.json.adapters.DateSerializer;
import de.rendavia.mticket.json.adapters.IntegerSerializer;
import de.rendavia.mticket.json.adapters.ModelObjectDeserializer;
import de.rendavia.mticket.json.adapters.ModelTypeDeserializer;
import de.rendavia.mticket.json.adapters.TicketComponentDeserializer;
import de.rendavia.mticket.model.FieldData;
import de.rendavia.mticket.model.option.ProductOption;
import de.rendavia.mticket.model.ticket.TicketElement;

import java.util.Date;

/**
 * The shared Gson of the library: field names as written in the models, with the json adapters
 * for dates, ticket elements, product options and free-form field data.
 */
public final class GsonProvider {

    /**
     * Built on the first getGson call and never replaced afterwards.
     */
    private static Gson gson;

    private GsonProvider() {
    }

    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateDeserializer())
                    .registerTypeAdapter(Date.class, new DateSerializer())
                    .registerTypeAdapter(Integer.class, new IntegerSerializer())
                    .registerTypeAdapter(TicketElement.class, new TicketComponentDeserializer())
                    .registerTypeAdapter(ProductOption.class, new ModelTypeDeserializer())
                    .registerTypeAdapter(FieldData.class, new ModelObjectDeserializer())
                    .create();
        }
        return gson;
    }

    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    /** Null, JSON null, or an empty text, object or array. */
    public static boolean isEmptyJson(JsonElement element) {
        if (isNull(element)) {
            return true;
        }
        // A primitive counts as empty only if its string form is empty: "" is empty, but 0 and
        // false are not, because their strings are "0" and "false".
        if (element.isJsonPrimitive()) {
            return element.getAsString().isEmpty();
        }
        // JsonNull was handled above, so anything that is neither a primitive nor an object is an
        // array here.
        return element.isJsonObject() ? element.getAsJsonObject().size() == 0 : element.getAsJsonArray().size() == 0;
    }

    /** The object itself, or the object a JSON text holds (an empty one for anything else). */
    public static JsonObject normalizeJson(JsonElement element) {
        // Only a string primitive is reparsed. For example, the string "{\"a\":1}" becomes the
        // object {"a":1}, while unparseable text ends up as null.
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            try {
                element = JsonParser.parseString(element.getAsString());
            } catch (JsonParseException e) {
                element = null;
            }
        }
        // Numbers, booleans, arrays, null, and strings that do not hold an object all yield a new
        // empty JsonObject, so callers never receive null.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    public static boolean isEmpty(JsonObject object) {
        return object == null || object.size() == 0;
    }
}
