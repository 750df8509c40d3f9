/*
 * Looks up another field of the same form by name and tests that field's value against a pattern.
 */
package de.rendavia.mticket.view.field.condition;

import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.FieldView;

import java.util.regex.Pattern;

/**
 * Shown while the value of another field of the form contains a match of the pattern.
 */
public final class FieldPatternCondition extends Condition {

    private final Pattern pattern;
    private final String field;

    public FieldPatternCondition(FieldView view, Pattern pattern, String field) {
        super(view);
        this.pattern = pattern;
        this.field = field;
    }

    @Override
    public boolean isMet() {
        FieldHandler form = getView().getForm();
        // Without a form, or with no field of that name, the condition is not met.
        FieldItemView other = form == null ? null : form.getFields().get(field);
        if (other == null) {
            return false;
        }
        String value = other.getFieldView().getValue(false);
        // A null value is tested as empty text. find() needs a match anywhere, so pattern "2" is
        // met by value "123".
        return pattern.matcher(value == null ? "" : value).find();
    }
}
