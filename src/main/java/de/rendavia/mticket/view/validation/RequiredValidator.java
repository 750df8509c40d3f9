package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.FieldView;

/**
 * The field must have a value.
 */
public final class RequiredValidator extends ValidationRule {

    public RequiredValidator(final FieldView field, final String message) {
        super(field, message);
    }

    /** The value of the rule's field. */
    public final String getValue() {
        return getField().getValue(false);
    }

    @Override
    public final boolean validate(final FieldView view, final boolean server) {
        return !view.isEmpty(true);
    }
}
