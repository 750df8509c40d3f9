/*
 * Returns a member's value only when it is a JSON string. A missing member, JSON null, a number, a
 * boolean, an object or an array all give null.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class JsonStrings {
    public static String getString(JsonObject jsonObject, String memberName) {
        if (jsonObject.has(memberName) && jsonObject.get(memberName).isJsonPrimitive()) {
            JsonPrimitive primitive = jsonObject.getAsJsonPrimitive(memberName);
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            return null;
        }
        return null;
    }
}
