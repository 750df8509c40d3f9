package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.SwitchInput;

/**
 * The field must have a value when the ticket is for someone else, i.e. while the form's
 * personalization switch is off. Without a switch, and for the shop's own checks, it passes.
 */
public final class RequiredForOthersRule extends ValidationRule {

    public RequiredForOthersRule(final FieldView field, final String message) {
        super(field, message);
    }

    @Override
    public final boolean validate(final FieldView view, final boolean server) {
        FieldHandler form = view.getForm();
        SwitchInput input = server || form == null ? null : form.getFields().getSwitchInput();
        return input == null || input.isOn() || !view.isEmpty(true);
    }
}
