/*
 * Fails when a non-empty value is shorter than minLength; null and empty values pass, so required
 * input must be checked elsewhere.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.FieldView;

public class MinLengthRule extends ValidationRule {

	private static final String TAG = MinLengthRule.class.getSimpleName();

	private final int minLength;

	public MinLengthRule(final FieldView field, final String message, final int minLength) {
		super(field, message);
		this.minLength = minLength;
	}

	@Override
	public final boolean validate(FieldView view, boolean server) {
		// A negative limit is logged and the rule passes; a limit of zero accepts any value.
		if (minLength < 0) {
			LogCat.e(TAG, TAG + " has a invalid min length \"" + minLength + "\". The value should be 0 or greater.");
			return true;
		}
		final String data = view.getValue(server);
		if (data == null || data.length() == 0) {
			return true;
		}

		// With minLength 3, "ab" fails and "abc" passes.
		return (minLength <= data.length());
	}
}
