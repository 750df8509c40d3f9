package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.FieldView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateRule extends ValidationRule {
	/**
	 * Shared static formats in Locale.US, so parsing does not depend on the device locale.
	 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	private final Date bound;

	public DateRule(final FieldView field, final String message, final Date bound) {
		super(field, message);
		this.bound = bound;
	}

	protected abstract boolean accepts(final Date date);

	public final Date getBound() {
		return bound;
	}

	public abstract boolean isMinDate();
	public abstract boolean isMaxDate();

	@Override
	public final boolean validate(final FieldView view, final boolean server) {
		String input = view.getValue(server);

		Date date = null;
		try {
			// Date-time goes first because the date-only format would also accept "yyyy-MM-dd
			// HH:mm:ss" by parsing the prefix and dropping the time.
			date = dateTimeFormat.parse(input);
		} catch (Exception e) {
			try {
				// if date input included no time, parsing failed, so try to parse only date portion
				date = dateFormat.parse(input);
			} catch (Exception ex) {
				// ignore, date will stay null
			}
		}

		// Null or unparseable input passes; this rule judges only readable dates.
		if (date == null) {
			// Could not extract a valid date
			return true;
		}

		return accepts(date);
	}
}
