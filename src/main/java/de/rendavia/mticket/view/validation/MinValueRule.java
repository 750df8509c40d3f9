/*
 * Passes when the value parses as a decimal int of at least minValue; null passes, while an empty
 * or non-integer value fails.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.FieldView;

public final class MinValueRule extends ValidationRule {

	private final int minValue;

	public MinValueRule(final FieldView field, final String message, final int minValue) {
		super(field, message);
		this.minValue = minValue;
	}

	@Override
	public final boolean validate(final FieldView view, final boolean server) {
		String data = view.getValue(server);
		if (data == null) {
			return true;
		}
		try {
			// With minValue 18, "17" fails and "18" passes.
			return (Integer.valueOf(data) >= minValue);
		} catch (NumberFormatException e) {
			// only numbers are allowed so return false.
			return false;
		}
	}
}
