/*
 * A date rule with a fixed bound, which acts as a lower limit for kind "min_date" and an upper
 * limit for "max_date".
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.FieldView;

import java.util.Date;

public final class AbsoluteDateRule extends DateRule {

	private String kind;

	public AbsoluteDateRule(final FieldView field, final String kind, final String message, final Date bound) {
		super(field, message, bound);
		this.kind = kind;
	}

	@Override
	protected final boolean accepts(final Date date) {
		// Both limits are inclusive, so a date equal to the bound passes. Any other kind accepts
		// every date.
		if (isMinDate()) {
			if (getBound().getTime() > date.getTime()) {
				return false;
			}
		} else if (isMaxDate()) {
			if (getBound().getTime() < date.getTime()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final boolean isMinDate() {
		return "min_date".equals(kind);
	}

	@Override
	public final boolean isMaxDate() {
		return "max_date".equals(kind);
	}
}
