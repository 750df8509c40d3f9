/*
 * A tickable field whose value is a string: "true" in any case or "1" counts as ticked, anything
 * else, null included, as not. A tap flips it, the bound box mirrors it, and it is written to JSON
 * as a boolean.
 */
package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.DefaultViewHolder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

/**
 * A box to tick, labelled with the element's label and written as true or false; a required box
 * must be ticked.
 */
public class CheckboxField extends FieldView {

    private CheckBox box;

    public CheckboxField(FieldItemView item) {
        super(item);
    }

    @Override
    protected FieldViewHolder createViewHolder(LayoutInflater inflater, BlockElement element) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_checkbox, getItemView(), false);
        box = (CheckBox) root.findViewById(R.id.rentero_field_label);
        return new DefaultViewHolder(root);
    }

    @Override
    protected void onFieldClick(FieldViewHolder viewHolder) {
        // The new value is the negated state as "true" or "false", so a stored "1" becomes "false"
        // after one tap.
        setValue(String.valueOf(!isChecked()));
    }

    @Override
    protected void onBind(FieldViewHolder viewHolder, String content, int type) {
        box.setChecked(isChecked());
    }

    public final boolean isChecked() {
        String value = getValue();
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    @Override
    public boolean isEmpty(boolean forSubmit) {
        // Unticked counts as empty whether or not the check is for submitting, so a required box
        // blocks until it is ticked.
        return !isChecked();
    }

    @Override
    public void writeToJson(JsonObject target, boolean all, boolean favourite) {
        putValue(target, new JsonPrimitive(isChecked()));
    }
}
