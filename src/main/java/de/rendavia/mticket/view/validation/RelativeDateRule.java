/*
 * A date rule whose bound lies a given number of years from the moment of construction, acting as
 * a min or max limit by kind. The constructor also writes that bound, as dd.MM.yyyy, into the
 * message in place of %min% or %max%.
 */
package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.FieldView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class RelativeDateRule extends DateRule {

	private final static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

	/**
	 * Only the placeholder that matches the kind is replaced; for any other kind, the message is
	 * returned unchanged.
	 */
	private static String replaceBound(String kind, String message, int relativeDate){
		final Date date = yearsFromNow(relativeDate);
		final String relativeDateString = shortDateFormat.format(date);

		if ("min_relative_date".equals(kind)) {
			message = message.replace("%min%", relativeDateString);
		} else if ("max_relative_date".equals(kind)) {
			message = message.replace("%max%", relativeDateString);
		}

		return message;
	}

	/**
	 * A negative count moves into the past, so -18 gives the same moment 18 years ago.
	 */
	private static Date yearsFromNow(final int relativeDate) {
		final Calendar now = Calendar.getInstance();
		now.add(Calendar.YEAR, relativeDate);
		return now.getTime();
	}

	private String kind;

	public RelativeDateRule(final FieldView field, final String kind, final String message, final int relativeDate) {
		// The bound is fixed at construction and keeps the time of day. A date-only input parses
		// to midnight, so on the bound's own day a max rule accepts it and a min rule rejects it.
		super(field, replaceBound(kind, message, relativeDate), yearsFromNow(relativeDate));
		this.kind = kind;
	}

	@Override
	protected final boolean accepts(final Date date) {
		// Both limits are inclusive, as in the absolute rule.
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
		return "min_relative_date".equals(kind);
	}

	@Override
	public final boolean isMaxDate() {
		return "max_relative_date".equals(kind);
	}
}
