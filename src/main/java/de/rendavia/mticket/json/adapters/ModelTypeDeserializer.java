/*
 * Chooses the concrete ProductOption subclass from the object's "type" member and hands the same
 * JSON back to the Gson context under that class.
 */
package de.rendavia.mticket.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.model.option.DateOption;
import de.rendavia.mticket.model.option.ProductOption;
import de.rendavia.mticket.model.option.SubproductOption;

import java.lang.reflect.Type;

public final class ModelTypeDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        ProductOption deserializedField = null;
        boolean valid = false;
        String type = null;
        if (json.isJsonObject()) {
            JsonObject jsonObject = json.getAsJsonObject();
            if (jsonObject.has("type") && jsonObject.get("type").isJsonPrimitive()) {
                valid = true;
            }
            if (valid) {
                // getAsString also accepts numbers and booleans, so a type of 3 becomes "3" and
                // matches nothing.
                type = jsonObject.get("type").getAsString();
            }
            // "date" maps to DateOption and "subproduct" to SubproductOption. An unknown type, a
            // missing or non-primitive type member, or a non-object input all return null instead
            // of throwing.
            if (type != null) {
                if ("date".equals(type)) {
                    deserializedField = (ProductOption) context.deserialize(json, DateOption.class);
                } else if ("subproduct".equals(type)) {
                    deserializedField = (ProductOption) context.deserialize(json, SubproductOption.class);
                }
            }
        }
        return deserializedField;
    }
}
