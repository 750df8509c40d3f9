/*
 * Maps a ticket layout element to its model class using the string in its "type" member, then lets
 * Gson fill that class from the same JSON. The comparisons run in order and are case-sensitive,
 * and the first match returns. A missing, non-primitive or unlisted type, and any input that is
 * not an object, including JSON null, come back as null. Callers must therefore expect null
 * entries.
 */
package de.rendavia.mticket.json.adapters;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.model.ticket.ClockElement;
import de.rendavia.mticket.model.ticket.ColorBlockElement;
import de.rendavia.mticket.model.ticket.CountdownSecurityElement;
import de.rendavia.mticket.model.ticket.CountupSecurityElement;
import de.rendavia.mticket.model.ticket.GradientElement;
import de.rendavia.mticket.model.ticket.GyroscopeImageElement;
import de.rendavia.mticket.model.ticket.ImageDrawableElement;
import de.rendavia.mticket.model.ticket.ImageElement;
import de.rendavia.mticket.model.ticket.InheritElement;
import de.rendavia.mticket.model.ticket.PeriodElement;
import de.rendavia.mticket.model.ticket.QrCodeElement;
import de.rendavia.mticket.model.ticket.SecurityDotsElement;
import de.rendavia.mticket.model.ticket.TicketElement;
import de.rendavia.mticket.model.ticket.TicketShape;
import de.rendavia.mticket.model.ticket.TicketTextElement;

import java.lang.reflect.Type;

public final class TicketComponentDeserializer implements JsonDeserializer {

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json.isJsonObject()) {
            JsonObject jsonObject = json.getAsJsonObject();
            if (jsonObject.has("type") && jsonObject.get("type").isJsonPrimitive()) {
                // A numeric or boolean type is read as its text, so 7 becomes "7", matches no case
                // and ends in null.
                String type = jsonObject.get("type").getAsString();
                // Here an inherit element carries no data of its own. A new InheritElement is
                // returned and every other member of the JSON is ignored.
                if (type.equals("inherit")) {
                    return new InheritElement();
                }
                if (type.equals("text")) {
                    // Passing the concrete class to context.deserialize lets Gson map the JSON
                    // members onto that class's fields. The later branches work the same way.
                    return (TicketElement) context.deserialize(json, TicketTextElement.class);
                }
                if (type.equals("period")) {
                    return (TicketElement) context.deserialize(json, PeriodElement.class);
                }
                if (type.equals("qr_code")) {
                    return (TicketElement) context.deserialize(json, QrCodeElement.class);
                }
                if (type.equals("color")) {
                    return (TicketElement) context.deserialize(json, ColorBlockElement.class);
                }
                if (type.equals("gradient_color")) {
                    return (TicketElement) context.deserialize(json, GradientElement.class);
                }
                if (type.equals("analog_clock")) {
                    return (TicketElement) context.deserialize(json, ClockElement.class);
                }
                if (type.equals("image")) {
                    return (TicketElement) context.deserialize(json, ImageElement.class);
                }
                if (type.equals("animated_image")) {
                    // Animated images carry shapes that need their own type adapter.
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(TicketShape.class, new TicketShapeDeserializer());
                    return (TicketElement) builder.create().fromJson(json, ImageDrawableElement.class);
                }
                if (type.equals("countdown_security_method")) {
                    return (TicketElement) context.deserialize(json, CountdownSecurityElement.class);
                }
                if (type.equals("countup_security_method")) {
                    return (TicketElement) context.deserialize(json, CountupSecurityElement.class);
                }
                if (type.equals("security_dots")) {
                    return (TicketElement) context.deserialize(json, SecurityDotsElement.class);
                }
                if (type.equals("gyroscope_image")) {
                    return (TicketElement) context.deserialize(json, GyroscopeImageElement.class);
                }
            }
        }
        return null;
    }
}
