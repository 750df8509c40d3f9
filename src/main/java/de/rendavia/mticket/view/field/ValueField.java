package de.rendavia.mticket.view.field;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;

/**
 * Field that displays a static value.
 * The value is taken from the "value" member of the block element. If no such member is
 * delivered, the field falls back to the raw value.
 */
public class ValueField extends DisplayTextField {
    private static final String	TAG	= ValueField.class.getSimpleName();

    public ValueField(FieldItemView item) {
        super(item);
    }

    @Override
    protected final void bindValue(final FieldView view, final BlockElement element) {
        // if the field has a value, show it and mark the field as having a value
        if (element.getJson().has("value")) {
            JsonElement value = element.getJson().get("value");
            if (value != null && !value.isJsonNull()) {
                LogCat.v(TAG, "Value: " + value);
                view.setValue(value.getAsString());
                // hasValue is never reset here; an element without a "value" member leaves it as
                // it was.
                hasValue = true;
            }
        }
    }

    @Override
    protected final JsonElement getValueElement() {
        // In case of a value field, try to get the value from the BlockElement.
        if (getElement().getJson().has("value")) {
            // Returned as delivered, whatever its JSON type, including JsonNull.
            return getElement().getJson().get("value");
        } else {
            // If the block element does not contain a value, fall back to the raw value.
            String value = getRawValue();
            // A missing raw value becomes JsonNull, so this method never returns Java null.
            return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
        }
    }

}
