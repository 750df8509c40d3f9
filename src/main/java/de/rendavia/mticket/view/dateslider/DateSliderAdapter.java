package de.rendavia.mticket.view.dateslider;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The items of a date slider as rows of its list.
 */
public class DateSliderAdapter extends ArrayAdapter<String> {

    public DateSliderAdapter(Context context) {
        super(context, android.R.layout.select_dialog_singlechoice);
    }
}
