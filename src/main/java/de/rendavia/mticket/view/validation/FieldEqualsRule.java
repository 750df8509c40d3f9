package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.FieldView;

/**
 * Validates the target <code>FieldView</code> via <code>String.equals()</code> against another field specified by name.
 */
public final class FieldEqualsRule extends ValidationRule {

	private final String otherField;

	public FieldEqualsRule(final FieldView field, final String message, final String otherField) {
		super(field, message);
		this.otherField = otherField;
	}

	@Override
	public final boolean validate(final FieldView view, final boolean server) {
		// Server-side checks always pass.
		if (server) {
			return true;
		}

		// validate by String.equals() against another field
		FieldItemView other = view.getForm().getFields().get(otherField);

		if (other == null) {
			// field not found
			return false;
		}

		String value = view.getValue(server);
		// Null counts as empty, so a null field matches an empty one.
		value = (value == null ? "" : value);
		String otherValue = other.getFieldView().getValue(server);
		otherValue = (otherValue == null ? "" : otherValue);

		if (!value.equals(otherValue)) {
			// fields don't match
			return false;
		}

		return true;

	}
}
