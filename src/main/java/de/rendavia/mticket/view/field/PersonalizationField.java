package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;

/**
 * The form's switch: ticked while the ticket is for the customer; the rules of the other fields
 * depend on it.
 */
public class PersonalizationField extends CheckboxField implements SwitchInput {

    public PersonalizationField(FieldItemView item) {
        super(item);
    }

    @Override
    public boolean isOn() {
        return isChecked();
    }
}
