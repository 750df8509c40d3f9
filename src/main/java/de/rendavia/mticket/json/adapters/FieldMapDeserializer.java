/*
 * Builds a BlockElement from a JSON object by reflection, writing each member into the declared
 * field whose name matches the key. Primitive values are stored as strings and nested objects as
 * the raw JsonElement. Arrays and nulls are skipped and leave the field at its default.
 */
package de.rendavia.mticket.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.model.product.BlockElement;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;

@Deprecated
public final class FieldMapDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return mapToFields(json);
    }

    // Copies each JSON member into the declared field of the same name.
    private static BlockElement mapToFields(JsonElement json) throws JsonParseException {
        BlockElement blockElement = new BlockElement();
        JsonObject jsonObj = json.getAsJsonObject();
        Class cls = blockElement.getClass();
        try {
            for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
                // A key with no matching field throws NoSuchFieldException, which the catch turns
                // into JsonParseException, so one unknown member fails the whole object.
                Field f = cls.getDeclaredField(entry.getKey());
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                if (entry.getValue().isJsonPrimitive()) {
                    // Numbers and booleans become text, so 5 is stored as "5". A field of
                    // non-String type makes set throw, and that also ends as JsonParseException.
                    f.set(blockElement, entry.getValue().getAsString());
                } else if (entry.getValue().isJsonObject()) {
                    f.set(blockElement, entry.getValue());
                }
            }
            return blockElement;
        } catch (Exception e) {
            throw new JsonParseException(e);
        }
    }
}
