/*
 * Writes a Date as a JSON number holding its milliseconds since the epoch, a form DateDeserializer
 * also reads back. A null date is written as -1, not as JSON null.
 */
package de.rendavia.mticket.json.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateSerializer implements JsonSerializer {
    private static final String TAG = DateSerializer.class.getSimpleName();

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        long time = -1;
        Date date = (Date) src;
        if (date != null) {
            time = date.getTime();
        }
        return new JsonPrimitive(Long.valueOf(time));
    }
}
