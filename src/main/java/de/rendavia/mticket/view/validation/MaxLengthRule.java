/*
 * Fails only when the value has more than maxLength characters; a null value passes.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.FieldView;

public class MaxLengthRule extends ValidationRule {

	private static final String TAG = MaxLengthRule.class.getSimpleName();

	private final int maxLength;

	public MaxLengthRule(final FieldView field, final String message, final int maxLength) {
		super(field, message);
		this.maxLength = maxLength;
	}

	@Override
	public final boolean validate(FieldView view, boolean server) {
		// A limit of zero or less is logged and the rule passes, so a misconfigured rule never
		// blocks input.
		if (maxLength <= 0) {
			LogCat.e(TAG, TAG + " has a invalid max length \"" + maxLength + "\". The value should be 1 or greater");
			return true;
		}

		String data = view.getValue(server);
		if (data == null) {
			return true;
		}

		// Inclusive; with maxLength 5, "abcde" passes and "abcdef" fails.
		return (data.length() <= maxLength);
	}
}
