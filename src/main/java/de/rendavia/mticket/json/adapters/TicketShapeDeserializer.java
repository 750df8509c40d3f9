/*
 * Picks the shape class for an animated image's shape entries from their "type" member.
 * TicketComponentDeserializer registers it on the Gson it builds for ImageDrawableElement, so
 * context here is that Gson.
 */
package de.rendavia.mticket.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.model.ticket.CircularShape;
import de.rendavia.mticket.model.ticket.ImageTicketElement;
import de.rendavia.mticket.model.ticket.TicketShape;

import java.lang.reflect.Type;

public final class TicketShapeDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        boolean valid = false;
        String type = null;
        if (json.isJsonObject()) {
            JsonObject jsonObject = json.getAsJsonObject();
            if (jsonObject.has("type") && jsonObject.get("type").isJsonPrimitive()) {
                valid = true;
            }
            if (valid) {
                type = jsonObject.get("type").getAsString();
            }
        }
        // A non-object input, or a missing or non-primitive type member, leaves type null and
        // gives null.
        if (type == null) {
            return null;
        }
        // "linear" is read as ImageTicketElement and "circular" as CircularShape, each cast to
        // TicketShape. Any other type string returns null.
        if (type.equals("linear")) {
            return (TicketShape) context.deserialize(json, ImageTicketElement.class);
        }
        if (type.equals("circular")) {
            return (TicketShape) context.deserialize(json, CircularShape.class);
        }
        return null;
    }
}
