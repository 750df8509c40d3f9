/*
 * Acts only when this field's own value is null. It then looks up the target field in the form by
 * name and passes only if the target's value contains no match of the pattern.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.FieldView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternRule extends ValidationRule {

	Pattern pattern;
	private final String targetField;

	public PatternRule(final FieldView field, final String message, final Pattern pattern, final String targetField) {
		super(field, message);
		this.pattern = pattern;
		this.targetField = targetField;
	}

	@Override
	public final boolean validate(final FieldView view, final boolean server) {
		if (view.getValue(server) != null) {
			return true;
		}

		// A target name not present in the form fails the rule.
		FieldItemView other = view.getForm().getFields().get(targetField);

		if (other == null) {
			// field not found
			return false;
		}

		String targetValue = other.getFieldView().getValue(server);
		targetValue = (targetValue == null ? "" : targetValue);

		final Matcher matcher = pattern.matcher(targetValue);
		// find() matches anywhere in the text, so the pattern [0-9] rejects "ab1". A null target
		// value is checked as "".
		return !matcher.find();
	}
}
