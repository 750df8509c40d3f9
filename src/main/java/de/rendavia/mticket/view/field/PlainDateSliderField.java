/*
 * Plain slider date field: the slider comes from the default factory, gets the date rule bounds
 * and this field as selection listener, and is shown in the slider's own dialog.
 */
package de.rendavia.mticket.view.field;

import android.app.Dialog;

import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.dateslider.DateSlider;

/**
 * Date field using the DateSlider to pick a date.
 */
public final class PlainDateSliderField extends DateSliderField {

    public PlainDateSliderField(FieldItemView item) {
        super(item, (byte) 0);
    }

    @Override
    public final Dialog createDialog() {
        return getSlider().createDialog(getContext());
    }

    @Override
    protected final DateSlider createSlider() {
        final DateSlider slider = DateSlider.create();

        configureSlider(slider);
        slider.setSelectionListener(this);

        return slider;
    }

}
