/*
 * Gson deserializer that turns a JSON condition object into a condition bound to the FieldView
 * given at construction. The "type" member selects an always, never, on-demand or pattern-on-field
 * condition. The pattern form also reads "pattern" and "field". Anything it does not recognize
 * yields null instead of an error.
 */
package de.rendavia.mticket.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.ui.util.Patterns;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.condition.AlwaysCondition;
import de.rendavia.mticket.view.field.condition.FieldPatternCondition;
import de.rendavia.mticket.view.field.condition.NeverCondition;

import java.lang.reflect.Type;

public class ViewTypeDeserializer implements JsonDeserializer {
    private static final String TAG = ViewTypeDeserializer.class.getSimpleName();
    private FieldView viewType;

    public ViewTypeDeserializer(FieldView fieldView) {
        // Rejects null at once, because every returned condition is built from this field or taken
        // from it.
        if (fieldView == null) {
            throw new IllegalArgumentException("viewType can not be null");
        }
        this.viewType = fieldView;
    }

    @Override
    public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        if (jsonElement.isJsonObject()) {
            JsonObject asJsonObject = jsonElement.getAsJsonObject();
            if (asJsonObject.has("type") && asJsonObject.get("type").isJsonPrimitive()) {
                String asString = asJsonObject.get("type").getAsString();
                if ("always".equals(asString)) {
                    return new AlwaysCondition(this.viewType);
                }
                if ("never".equals(asString)) {
                    return new NeverCondition(this.viewType);
                }
                if ("on_demand".equals(asString)) {
                    // on_demand builds nothing here. It returns the condition the field itself
                    // supplies.
                    return this.viewType.getOnDemandCondition();
                }
                if ("condition".equals(asString)) {
                    // A "condition" entry without pattern or field makes get return null, and
                    // getAsString then throws NullPointerException. That exception is not
                    // converted to JsonParseException.
                    String pattern = asJsonObject.get("pattern").getAsString();
                    String field = asJsonObject.get("field").getAsString();
                    return new FieldPatternCondition(this.viewType, Patterns.compile(pattern), field);
                }
                // An unknown type is only logged, and execution falls through to the final return.
                LogCat.e(TAG, "deserialize: unkown type=" + asString);
            }
        }
        // A non-object element, an object without a primitive "type", and an unknown type all end
        // here, so the caller receives null.
        return null;
    }
}
