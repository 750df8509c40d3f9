/*
 * Edits one date through an Android DatePicker in an alert dialog, keeping the chosen day in a
 * Calendar that starts as null. Stored strings are parsed into it with a pattern chosen by their
 * separators. configureBuilder turns the min and max date rules into bounds, and onClick checks
 * the picked day against them before saving it through setValue. The same Calendar feeds the
 * display text, the JSON output and the picker each time getDialog runs.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.validation.DateItems;
import de.rendavia.mticket.view.validation.DateRule;
import de.rentero.mobile.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatePickerField extends FormField {

	private static final String TAG = DatePickerField.class.getSimpleName();

	private DatePicker datePicker;

	/**
	 * Null until a stored value parses or a date is confirmed; formatValue and writeToJson output
	 * nothing while it is null.
	 */
	private Calendar selected;

	private String text;

	private TextView errorView;

	/**
	 * Stays Long.MIN_VALUE until a min rule sets it, so any date passes the lower check.
	 */
	private long minMillis = Long.MIN_VALUE;

	// no upper bound unless a max date rule sets one
	private long maxMillis = Long.MAX_VALUE;

	/**
	 * Messages of the rules behind minMillis and maxMillis, shown in the error alert from onClick.
	 */
	private String minMessage;

	private String maxMessage;

	public DatePickerField(FieldItemView item) {
		super(item);
	}

	@Override
	public void refresh() {
		String text = getStoredValue();
		parseInto(selected, text);
		super.refresh();

		if (selected != null) {
			datePicker.updateDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
					selected.get(Calendar.DAY_OF_MONTH));
		}
	}

	@Override
	public AlertDialog.Builder configureBuilder(AlertDialog.Builder builder) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.rentero_dialog_datepicker,
				null, false);

		datePicker = (DatePicker) view.findViewById(R.id.rentero_datepicker);
		errorView = (TextView) view.findViewById(R.id.rentero_text_error);

		// Start from the current selection or, without one, the current time, then clamp it into
		// the rule bounds; for example, with no selection and a min bound later than now, the
		// picker opens on the min day.
		long millis = selected != null ? selected.getTimeInMillis() : System.currentTimeMillis();
		List<DateRule> rules = getValidators().filterByType(DateRule.class);
		List<DateRule> min = DateItems.selectRules(rules, true);
		List<DateRule> max = DateItems.selectRules(rules, false);
		if (min.size() > 0) {
			// Of several min rules the last in the list from selectRules is used; of the max rules
			// below, the first.
			minMillis = min.get(min.size() - 1).getBound().getTime();
			minMessage = min.get(min.size() - 1).getMessage();
			if (minMillis > millis) {
				millis = minMillis;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				datePicker.setMinDate(minMillis);
			}
		}
		if (max.size() > 0) {
			maxMillis = max.get(0).getBound().getTime();
			maxMessage = max.get(0).getMessage();
			if (maxMillis < millis) {
				millis = maxMillis;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Calendar myMaxDate = Calendar.getInstance();
				myMaxDate.setTime(new Date(maxMillis));
				// Month 11 is December, so the picker can scroll to 31 December of the bound's
				// year; days after the exact bound are still refused in onClick through maxMillis.
				myMaxDate.set(myMaxDate.get(Calendar.YEAR), 11, 31);
				datePicker.setMaxDate(myMaxDate.getTime().getTime());
			}
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);

		builder.setNegativeButton(R.string.dialog_cancel, this);
		builder.setPositiveButton(R.string.dialog_set, this);

		builder.setView(view);
		return builder;
	}

	/**
	 * try to parse some input date
	 *
	 * @param cal
	 *            a calendar as out parameter
	 * @param value
	 *            the input value
	 * @return true, if parsing was successful
	 */
	private static boolean parseInto(Calendar cal, String value) {
		boolean parsed = false;

		if (value != null) {
			DateFormat format;

			// The pattern follows the separators: a dot means day.month.year, a dash or no
			// separator means year-month-day, and a colon adds hours, minutes and seconds. Null
			// input or a ParseException returns false and leaves cal as it was, with the parse
			// error logged.
			if (value.contains(".")) {
				format = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
				if (value.contains(":")) {
					format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
				}
			} else if (value.contains("-")) {
				format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				if (value.contains(":")) {
					format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				}
			} else {
				format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			}
			try {
				cal.setTime(format.parse(value));
				parsed = true;
			} catch (ParseException e) {
				LogCat.stackTrace(TAG, value, e);
			}
		}

		return parsed;
	}

	@Override
	protected void bindText(FieldView view, String text, int source) {
		// Only text from source 1 is rewritten in the locale's medium date style; text that fails
		// to parse, or comes from another source, is shown unchanged.
		if (source == 1) {
			Calendar cal = Calendar.getInstance();
			if (parseInto(cal, text)) {
				DateFormat textFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM,
						Locale.getDefault());
				text = textFormat.format(cal.getTime());
			}
		}
		super.bindText(view, text, source);
	}

	@Override
	public Dialog getDialog() {
		Dialog dialog = super.getDialog();
		// Re-sync the picker to the stored selection each time the dialog is fetched, so it shows
		// that day rather than the one last scrolled to.
		if (selected != null) {
			datePicker.updateDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
					selected.get(Calendar.DAY_OF_MONTH));
		}
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE || which == -5) {
			Calendar cal = Calendar.getInstance();
			// The picked day is taken at midnight and compared in milliseconds with both bounds;
			// below the minimum shows minMessage, above the maximum shows maxMessage, and in
			// either case the dialog stays open and nothing is saved.
			copyPickerDate(cal, datePicker);
			boolean allowed = true;
			long currentTime = cal.getTime().getTime();
			if (currentTime < minMillis) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(getResources().getString(R.string.error));
				builder.setMessage(minMessage);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.dialog_set,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				allowed = false;
			} else if (currentTime > maxMillis) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(getResources().getString(R.string.error));
				builder.setMessage(maxMessage);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.dialog_set,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				allowed = false;
			}

			if (allowed) {
				datePicker.clearFocus();
				if (selected == null) {
					selected = Calendar.getInstance();
				}
				copyPickerDate(selected, datePicker);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

				// copyPickerDate has just set hour and minute to 0, so the date-only pattern is
				// chosen here.
				if (selected.get(Calendar.MINUTE) == 0 && selected.get(Calendar.HOUR_OF_DAY) == 0) {
					sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				}

				// a date without time components is formatted without the time part
				text = sdf.format(selected.getTime());
				setValue(text);
				dialog.dismiss();
			}
		} else {
			super.onClick(dialog, which);
		}
	}

	/**
	 * Replaces year, month and day with the picker's and zeroes every time field, so comparisons
	 * and formatting see midnight of the picked day.
	 */
	private static void copyPickerDate(Calendar cal, DatePicker datePicker) {
		cal.set(Calendar.YEAR, datePicker.getYear());
		cal.set(Calendar.MONTH, datePicker.getMonth());
		cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	@Override
	public void setStoredValue(String value) {
		boolean created = false;
		// A Calendar is created only when a value arrives and none exists; if parsing then fails,
		// that new Calendar is dropped so selected stays null, while an existing selection keeps
		// its previous day.
		if (value != null && selected == null) {
			selected = Calendar.getInstance();
			created = true;
		}
		if (!parseInto(selected, value) && created) {
			selected = null;
		}
		super.setStoredValue(value);
	}

	@Override
	public void showError(String description) {
		super.showError(description);
		if (errorView != null) {
			if (description != null) {
				errorView.setText(description);
				errorView.setVisibility(View.VISIBLE);
			} else {
				errorView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void clearError() {
		super.clearError();
		showError(null);
	}

	@Override
	protected String formatValue() {
		if (selected != null) {
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
			return format.format(selected.getTime());
		}
		return null;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void writeToJson(JsonObject output, boolean relaxed, boolean viewOnly) {
		// The full timestamp pattern is used, so a day picked in the dialog is sent with a time of
		// 00:00:00.
		if (selected != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			putValue(output, format.format(selected.getTime()));
		}
	}
}
