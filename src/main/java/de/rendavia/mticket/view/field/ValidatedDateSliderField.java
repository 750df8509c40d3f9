/*
 * Slider date field whose slider is built from the element's JSON and whose validity follows the
 * slider. Selections, validation and JSON output read the slider's selected date into the
 * calendar, and a missing date adds an invalid-date error.
 */
package de.rendavia.mticket.view.field;

import android.app.Dialog;

import com.google.gson.JsonObject;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.observer.ObservableModel;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.dateslider.DateSlider;
import de.rendavia.mticket.view.dateslider.DateSliderAdapter;
import de.rentero.mobile.android.R;

/**
 * Date field using the DateSlider to pick a date.
 */
public class ValidatedDateSliderField extends DateSliderField implements ObservableModel.ModelListener {
    private static final String TAG = ValidatedDateSliderField.class.getSimpleName();

    public ValidatedDateSliderField(FieldItemView item) {
        super(item, (byte) 0);
    }

    @Override
    public final Dialog createDialog() {
        Dialog dialog = null;
        // With an invalid slider no dialog is built; the field is marked invalid and null
        // returned, which getDialog tries again on its next call.
        if (getSlider().isValid()) {
            dialog = super.createDialog();
        } else {
            updateValidity(false);
        }
        return dialog;
    }

    @Override
    protected final DateSlider createSlider() {
        final DateSlider slider = DateSlider.create(getElement().getJson(), getContext());
        slider.setAdapter(new DateSliderAdapter(getContext()));
        slider.setValueListener(this);

        // Bounds are set before build, and the selection listener is attached only afterwards.
        configureSlider(slider);
        slider.build();
        slider.setSelectionListener(this);

        return slider;
    }

    @Override
    public final void setValue(String value) {
        // Values are refused entirely while the slider is invalid.
        if (!getSlider().isValid()) {
            updateValidity(false);
            return;
        }
        super.setValue(value);

        // if autoselect is true, also update the date
        if (isAutoSelect()) {
            setDate(value);
        }
    }

    @Override
    public final void validate() {
        super.validate();
        final DateSlider slider = getSlider();
        // The slider's selection replaces the calendar; a date is written back as text, a missing
        // one adds an error, and validity is updated in both cases.
        calendar = slider.getSelectedDate();
        if (calendar != null) {
            updateSlider(calendar);
        } else {
            addError(new BuyItem(getContext().getString(R.string.validation_date_invalid)));
        }
        updateValidity(slider.isValid());
    }

    @Override
    public final void writeToJson(JsonObject output, boolean relaxed, boolean viewOnly) {
        // Nothing is saved while "Sofort" is selected
        if (!"Sofort".equals(getSlider().getSelectedValue())) {
            // Without a calendar, fall back to the slider's selected date, but only when the
            // slider has items.
            if (calendar == null && getSlider().getItemCount() != 0) {
                calendar = getSlider().getSelectedDate();
            }

            super.writeToJson(output, relaxed, viewOnly);
        }
    }

    @Override
    public final void onItemSelected(int position) {
        final DateSlider slider = getSlider();
        // Nothing happens unless the slider accepts the position.
        if (slider.selectPosition(position)) {
            updateValidity(slider.isValid());
            calendar = slider.getSelectedDate();
            if (calendar != null) {
                updateSlider(calendar);
            } else {
                addError(new BuyItem(getContext().getString(R.string.validation_date_invalid)));
            }
        }
    }
}
