package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.FieldView;

import java.util.regex.Pattern;

/**
 * A value must contain a match of the pattern (anchors in the pattern make it match whole); an empty
 * field passes.
 */
public final class RegexpValidator extends ValidationRule {

    private final Pattern pattern;

    public RegexpValidator(final FieldView field, final String message, final Pattern pattern) {
        super(field, message);
        this.pattern = pattern;
    }

    @Override
    public final boolean validate(final FieldView view, final boolean server) {
        String value = view.getValue(server);
        return value == null || value.length() == 0 || pattern.matcher(value).find();
    }
}
