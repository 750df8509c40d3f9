package de.rendavia.mticket.view.field;

import android.view.View;

import com.google.gson.JsonElement;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.view.FieldEntry;
import de.rendavia.mticket.view.FieldItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog field with input of its own: besides its rules, validate() may add errors and
 * updateValidity() marks the input as unusable.
 */
public abstract class InputField extends FormField {

    /** The input widget of the dialog. */
    public interface Content {
        View getView();

        String getValue();

        void setValue(String value);
    }

    private final List<BuyItem> errors = new ArrayList<>();
    private boolean valid = true;

    public InputField(FieldItemView item, byte unused) {
        super(item);
    }

    /** An item of the field's choice was picked; the fields that offer choices act on it. */
    public void onItemSelected(int position) {
    }

    public boolean isValid() {
        return valid;
    }

    public void updateValidity(boolean valid) {
        this.valid = valid;
    }

    /** Whether the input cannot be read as a value. */
    public boolean isInvalid(boolean applyPresentation) {
        return false;
    }

    public String getLabel() {
        return getElement().getLabel();
    }

    /** Whether a value set from outside also moves the input to it (param "autoselect", default on). */
    public boolean isAutoSelect() {
        JsonElement autoSelect = getElement().getParams().get("autoselect");
        return autoSelect == null || autoSelect.getAsBoolean();
    }

    /** The input as shown (applyPresentation) or as stored. */
    public String getInput(boolean applyPresentation) {
        return applyPresentation ? formatValue() : getRawValue();
    }

    /** Checks the input; subclasses add their errors. */
    public void validate() {
        errors.clear();
    }

    public void addError(BuyItem error) {
        errors.add(error);
    }

    @Override
    public boolean isEmpty(boolean forSubmit) {
        return super.isEmpty(forSubmit) || isInvalid(forSubmit);
    }

    @Override
    public boolean validateFields(boolean submitForced, List<FieldEntry> response) {
        validate();
        boolean failed = super.validateFields(submitForced, response) || !isValid();
        for (BuyItem error : errors) {
            response.add(new FieldEntry(this, error));
            if (submitForced) {
                showError(error.getMessage());
            }
            failed = true;
        }
        return failed;
    }
}
