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

		String f1 = view.getValue(server);
		// Null counts as empty, so a null field matches an empty one.
		f1 = (f1 == null ? "" : f1);
		String f2 = other.getFieldView().getValue(server);
		f2 = (f2 == null ? "" : f2);

		if (!f1.equals(f2)) {
			// fields don't match
			return false;
		}

		return true;

	}
}
