package de.rendavia.mticket.view.field;

import com.google.gson.JsonElement;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.FieldViewHolder;

/**
 * A row that only shows: its label and the element's "text" (content).
 */
public class DisplayTextField extends FormField {

    /** Whether the row shows a value. */
    protected boolean hasValue;

    public DisplayTextField(FieldItemView item) {
        super(item);
    }

    /** Shows the element's value on the view. */
    protected void bindValue(final FieldView view, final BlockElement element) {
        JsonElement text = element.getContent().get("text");
        if (text != null && !text.isJsonNull()) {
            view.setValue(text.getAsString());
            hasValue = true;
        }
    }

    @Override
    protected void onFieldEvent(FieldViewHolder viewHolder, String methodName, int state) {
        if (state == 1) {
            bindValue(this, getElement());
        }
    }

    @Override
    protected void onFieldClick(FieldViewHolder viewHolder) {
    }

    @Override
    public boolean hasValue(boolean forSubmit) {
        return hasValue;
    }
}
