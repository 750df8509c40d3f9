package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.DefaultViewHolder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

/**
 * A field edited in a dialog: a tap shows it, its positive button stores getText() as the value.
 */
public abstract class FormField extends FieldView implements DialogInterface.OnClickListener {

    private Dialog dialog;

    public FormField(FieldItemView item) {
        super(item);
    }

    @Override
    protected FieldViewHolder createViewHolder(LayoutInflater inflater, BlockElement element) {
        return new DefaultViewHolder((ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_default,
                getItemView(), false));
    }

    @Override
    protected void onFieldClick(FieldViewHolder viewHolder) {
        Dialog d = getDialog();
        if (d != null) {
            refresh();
            d.show();
        }
    }

    /** Built once; null when the field cannot offer a choice now. */
    public Dialog getDialog() {
        if (dialog == null) {
            dialog = createDialog();
        }
        return dialog;
    }

    public Dialog createDialog() {
        return configureBuilder(new AlertDialog.Builder(getContext()).setTitle(getElement().getLabel())).create();
    }

    public AlertDialog.Builder configureBuilder(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.dialog_set, this);
        builder.setNegativeButton(R.string.dialog_cancel, this);
        return builder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            setValue(getText());
        }
    }

    /** Brings the dialog to the stored value before it is shown. */
    public void refresh() {
    }

    public String getStoredValue() {
        return getValue();
    }

    public void setStoredValue(String value) {
        super.setValue(value);
    }

    @Override
    public void setValue(String value) {
        setStoredValue(value);
    }

    /** What the dialog holds now. */
    public String getText() {
        return getStoredValue();
    }

    /** The value as the user reads it. */
    protected String formatValue() {
        return getStoredValue();
    }

    @Override
    protected void onBind(FieldViewHolder viewHolder, String content, int type) {
        bindText(this, content, type);
    }

    /** Shows the text on the view; source 1: the text is the value as stored. */
    protected void bindText(FieldView view, String text, int source) {
        view.setDisplayText(text);
    }

    /** The value to write; JsonNull for none. */
    protected JsonElement getValueElement() {
        String value = getRawValue();
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
    }

    protected String getRawValue() {
        return getValue();
    }

    @Override
    public void writeToJson(JsonObject target, boolean all, boolean favourite) {
        JsonElement value = getValueElement();
        if (value != null && !value.isJsonNull() && hasValue(false)) {
            putValue(target, value);
        }
    }
}
