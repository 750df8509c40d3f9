/*
 * Passes when the value parses as a decimal int no greater than maxValue; null passes, while an
 * empty or non-integer value fails.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.FieldView;

public final class MaxValueRule extends ValidationRule {

	private final int maxValue;

	public MaxValueRule(final FieldView field, final String message, final int maxValue) {
		super(field, message);
		this.maxValue = maxValue;
	}

	@Override
	public final boolean validate(FieldView view, final boolean server) {
		String data = view.getValue(server);
		if (data == null) {
			return true;
		}
		try {
			// Integer.valueOf rejects decimals, spaces and values out of int range, so "3.5" and "
			// 7" fail.
			return (Integer.valueOf(data) <= maxValue);
		} catch (NumberFormatException e) {
			// only numbers are allowed so return false.
			return false;
		}
	}
}
