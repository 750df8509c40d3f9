/*
 * Converts a Gson JsonObject into a map of plain Java values. Strings, booleans and numbers stay
 * as primitive values. Nested objects become FieldData through the shared Gson instance. Arrays
 * become lists, converted by the same rules recursively.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.FieldData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JsonMapper {
    /**
     * Fills and returns the caller's map, so existing entries stay unless a key is overwritten. A
     * JSON null member matches none of the branches, so it adds no key.
     */
    public static <T extends Map<String, Object>> T toMap(JsonObject jsonObject, T t) {
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                JsonPrimitive primitive = entry.getValue().getAsJsonPrimitive();
                if (primitive.isString()) {
                    t.put(entry.getKey(), primitive.getAsString());
                } else if (primitive.isBoolean()) {
                    t.put(entry.getKey(), primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    // Numbers are stored as the Number Gson holds, not converted to Integer or
                    // Double.
                    t.put(entry.getKey(), primitive.getAsNumber());
                }
            } else if (entry.getValue().isJsonObject()) {
                // Every nested object is read as FieldData, whatever its members are.
                t.put(entry.getKey(), GsonProvider.getGson().fromJson(entry.getValue(), FieldData.class));
            } else if (entry.getValue().isJsonArray()) {
                t.put(entry.getKey(), toList(entry.getValue().getAsJsonArray()));
            }
        }
        return t;
    }

    private static List<Object> toList(JsonArray jsonArray) {
        // Nested arrays recurse, so [1, ["a"]] becomes a list holding a number and a list that
        // holds "a". JSON nulls in an array are dropped, so the result can be shorter than the
        // input.
        ArrayList list = new ArrayList();
        Iterator<JsonElement> it = jsonArray.iterator();
        while (it.hasNext()) {
            JsonElement next = it.next();
            if (next.isJsonPrimitive()) {
                JsonPrimitive primitive = next.getAsJsonPrimitive();
                if (primitive.isString()) {
                    list.add(next.getAsString());
                } else if (primitive.isBoolean()) {
                    list.add(Boolean.valueOf(next.getAsBoolean()));
                } else if (primitive.isNumber()) {
                    list.add(next.getAsNumber());
                }
            } else if (next.isJsonObject()) {
                list.add(GsonProvider.getGson().fromJson(next, FieldData.class));
            } else if (next.isJsonArray()) {
                list.add(toList(next.getAsJsonArray()));
            }
        }
        return list;
    }
}
