/*
 * Field with no view and no input: createViewHolder returns null, and click, bind, JSON writing,
 * display text and setValue do nothing. getValue always reports an empty string and isInputField
 * returns false. createEntry still builds a FieldEntry for the given item, so the field takes part
 * in entry creation.
 */
package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;

import com.google.gson.JsonObject;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.view.FieldEntry;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.FieldViewHolder;

public final class NoInputField extends FieldView {

    public NoInputField(FieldItemView field) {
        super(field);
    }

    @Override
    protected final FieldViewHolder createViewHolder(LayoutInflater inflater, BlockElement element) {
        return null;
    }

    @Override
    public final boolean isInputField() {
        return false;
    }

    @Override
    protected final void onFieldClick(FieldViewHolder viewHolder) {

    }

    @Override
    public final FieldEntry createEntry(BuyItem e) {
        return new FieldEntry(this, e);
    }

    @Override
    protected final void onBind(FieldViewHolder s, String content, int type) {

    }

    @Override
    public final void writeToJson(JsonObject targetJsonObject, boolean writeEmptyFields, boolean clearOldValues) {

    }

    @Override
    public final void setDisplayText(String jsonStringValue) {

    }

    @Override
    public final void setValue(String value) {

    }

    @Override
    public final String getValue() {
        return "";
    }
}
