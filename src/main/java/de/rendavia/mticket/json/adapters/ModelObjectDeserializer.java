/*
 * Reads a JSON object into a fresh FieldData through JsonMapper.toMap. JSON null gives null, and
 * any other element, such as an array or a string, throws JsonParseException quoting the element's
 * text.
 */
package de.rendavia.mticket.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.json.JsonMapper;
import de.rendavia.mticket.model.FieldData;

import java.lang.reflect.Type;

public final class ModelObjectDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            return JsonMapper.toMap(json.getAsJsonObject(), new FieldData());
        }
        throw new JsonParseException("Expected object, found " + json);
    }
}
