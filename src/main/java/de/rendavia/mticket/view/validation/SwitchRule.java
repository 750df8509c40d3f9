/*
 * On client checks, fails when the form's switch input is on while this rule's field has a value;
 * server checks always pass.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.SwitchInput;

public class SwitchRule extends ValidationRule {

	public SwitchRule(final FieldView field, final String message) {
		super(field, message);
	}

	public static final String TAG = SwitchRule.class.getSimpleName();

	@Override
	public final boolean validate(final FieldView view, final boolean server) {
		if (server) {
			return true;
		}

		// Reads the field this rule was built with, not the view argument. If there is no switch,
		// this is logged and the rule passes.
		SwitchInput input = getField().getForm().getFields().getSwitchInput();
		if (input == null) {
			LogCat.e(TAG, "could not find switch");
			return true;
		}

		if (input.isOn() && getField().hasValue(server)) {
			// the field must not have a value while the switch is on
			return false;
		}
		return true;

	}
}
