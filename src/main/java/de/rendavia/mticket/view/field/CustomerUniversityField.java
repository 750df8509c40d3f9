package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;

/**
 * The customer's university (a choice whose ticket role is customer_university).
 */
public class CustomerUniversityField extends ChoiceField {

    public CustomerUniversityField(FieldItemView item) {
        super(item);
    }
}
