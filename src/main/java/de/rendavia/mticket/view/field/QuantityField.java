package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;

/**
 * How many tickets or persons (element quantity or person_number).
 */
public class QuantityField extends NumberField {

    public QuantityField(FieldItemView item) {
        super(item);
    }
}
