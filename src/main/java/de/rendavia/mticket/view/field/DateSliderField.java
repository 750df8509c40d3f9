/*
 * Base for date fields edited through a DateSlider, which a subclass supplies via createSlider and
 * which is built lazily and cached together with its dialog. Incoming strings are parsed by their
 * separators into a Calendar. The Calendar's storage text is pushed to the slider and the
 * inherited value, and values shown or returned are rewritten into the slider's readable format.
 * Validity comes from the slider, and min and max date rules become slider bounds.
 */
package de.rendavia.mticket.view.field;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.ui.util.StringUtils;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.dateslider.DateSlider;
import de.rendavia.mticket.view.validation.DateItems;
import de.rendavia.mticket.view.validation.DateRule;
import de.rendavia.mticket.view.validation.RequiredValidator;
import de.rentero.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public abstract class DateSliderField extends InputField implements DateSlider.SelectionListener,
																   DateSlider.ValueListener {

	private static final String TAG = DateSliderField.class.getSimpleName();

	private DateSlider slider;

	private Dialog dialog;

	private String text;

	protected Calendar calendar;

	/**
	 * Private, so subclasses reach it through the public constructor with the byte argument. A
	 * RequiredValidator with a non-empty value gets the generic date message instead of its own.
	 */
	private DateSliderField(FieldItemView item) {
		super(item, (byte) 0);

		// Change the message of the RequiredValidator to the date error message.
		int requiredValidatorIndex = getValidators().indexOfType(RequiredValidator.class);
		if (requiredValidatorIndex >= 0) {
			final RequiredValidator requiredValidator = (RequiredValidator) getValidators()
					.get(requiredValidatorIndex);
			if (!StringUtils.isEmpty(requiredValidator.getValue())) {
				requiredValidator.setMessage(getContext().getString(R.string.validator_date));
			}

		}
	}

	public DateSliderField(FieldItemView item, byte unused) {
		this(item);
	}

	@Override
	public final Dialog getDialog() {
		// The dialog is cached only once it is non-null, so a createDialog that returns null is
		// tried again on the next call.
		if (dialog == null) {
			dialog = createDialog();
		}
		return dialog;
	}

	@Override
	public Dialog createDialog() {
		return getSlider().createDialog(getContext());
	}

	public final DateSlider getSlider() {
		if (slider == null) {
			slider = createSlider();
		}
		return slider;
	}

	@Override
	public void writeToJson(JsonObject output, boolean relaxed, boolean viewOnly) {
		if (calendar != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			putValue(output, format.format(calendar.getTime()));
		}
	}

	protected abstract DateSlider createSlider();

	@Override
	protected final void bindText(FieldView view, String value, int source) {
		super.bindText(view, value != null ? formatReadable(value) : value, source);
	}
	
	private String formatReadable(String inputValue) {
		// If the slider throws while formatting, the error is logged and the input string is
		// returned unchanged.
		final Date date = parseDate(inputValue);
		final DateSlider slider = getSlider();
		Context context = getContext();
		String dateStringValue = inputValue;
		try {
			dateStringValue = slider.formatDate(context, date);
		} catch (Exception e) {
			LogCat.stackTrace(TAG, "getReadableDateTime: error: ", e);
		}
		return dateStringValue;
	}

	protected final void configureSlider(DateSlider slider) {
		List<DateRule> rules = getValidators().filterByType(DateRule.class);
		List<DateRule> min = DateItems.selectRules(rules, true);
		List<DateRule> max = DateItems.selectRules(rules, false);

		// The last min rule and the first max rule from selectRules give the slider's bounds.
		if (min.size() > 0) {
			slider.setMinDate(min.get(min.size() - 1).getBound());
		}
		if (max.size() > 0) {
			slider.setMaxDate(max.get(0).getBound());
		}
	}

	@Override
	public final void setCalendar(Calendar calendar) {
		this.calendar = calendar;
		updateSlider(calendar);
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		if (isAutoSelect()) {
			setDate(value);
		}
	}

	/**
	 * Null or unparseable values are ignored and the current calendar kept; otherwise a new
	 * GregorianCalendar replaces it rather than the old one being changed.
	 */
	protected final void setDate(String value) {
		Date time = parseDate(value);
		if (time == null) {
			return;
		} else {
			calendar = new GregorianCalendar();
			calendar.setTime(time);
			if (getSlider() != null) {
				getSlider().setCalendar(calendar);
			}
		}
	}

	public final void updateSlider(Calendar calendar) {
		try {
			Calendar cal = calendar;
			Date time = cal.getTime();
			SimpleDateFormat format = formatterFor(time);
			text = format.format(time);
			getSlider().setCalendar(calendar);
			// Calls the inherited setValue, not this class's override, so updating from a calendar
			// does not loop back through setDate.
			super.setValue(text);
		} catch (Exception e) {
			// Any exception, for example from a null calendar, is only logged.
			LogCat.stackTrace(TAG, "", e);
		}
	}

	@Override
	protected final String formatValue() {
		String formatted = "";
		if (calendar != null) {
			Date time = calendar.getTime();
			SimpleDateFormat format = formatterFor(time);
			String rawValue = format.format(time);
			// Formats to storage text first and then to the slider's readable form; without a
			// calendar an empty string, not null, is returned.
			formatted = formatReadable(rawValue);
		}

		return formatted;
	}

	private static SimpleDateFormat formatterFor(Date time) {
		SimpleDateFormat format;
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// Hour and minute both 0 select the date-only pattern; seconds are not checked, so
		// 00:00:30 also loses its time.
		if (cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.HOUR_OF_DAY) == 0) {
			format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		}
		return format;
	}

	@Override
	protected final JsonElement getValueElement() {
		JsonElement element = super.getValueElement();
		// Anything but a primitive, including JsonNull, yields null.
		if (element instanceof JsonPrimitive) {
			return new JsonPrimitive(formatReadable(element.getAsString()));
		}
		return null;
	}

	@Override
	protected final String getRawValue() {
		String rawValue = super.getRawValue();
		return rawValue != null ? formatReadable(rawValue) : null;
	}

	@Override
	public final String getText() {
		return this.text;
	}

	@Override
	public final void showError(String message) {
		// Fetching the dialog here may create it. The message is toasted only while the dialog is
		// visible, and the slider is then reset to its own selected date.
		if (getDialog() != null) {
			if (getDialog().isShowing()) {
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			}
			if (getSlider().getSelectedDate() != null) {
				getSlider().setCalendar(getSlider().getSelectedDate());
			}
		}
	}

	/**
	 * parse a Date from a string
	 */
	@Nullable
	private static Date parseDate(String inputValue) {
		Date value = null;

		if (inputValue != null) {

			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.ENGLISH);
				// The checks run in sequence, so the dotted check wins when a string has both dots
				// and dashes; input with neither keeps the full timestamp pattern. On failure the
				// error is logged and null returned.
				if (inputValue.contains("-")) {
					simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
							Locale.ENGLISH);
					if (inputValue.contains(":")) {
						simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
								Locale.ENGLISH);
					}
				}

				if (inputValue.contains(".")) {
					simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy",
							Locale.ENGLISH);
					if (inputValue.contains(":")) {
						simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",
								Locale.ENGLISH);
					}
				}

				value = simpleDateFormat.parse(inputValue);
			} catch (Exception e) {
				LogCat.stackTrace(TAG, "", e);
			}
		}
		return value;
	}

	@Override
	public final boolean isValid() {
		return getSlider().isValid();
	}

	@Override
	public final boolean isInvalid(boolean applyPresentation) {
		// Invalid only when no calendar exists and the current input does not parse either.
		return calendar == null && parseDate(getInput(applyPresentation)) == null;
	}

	@Override
	public final String getLabel() {
		return getElement().getLabel();
	}
}
