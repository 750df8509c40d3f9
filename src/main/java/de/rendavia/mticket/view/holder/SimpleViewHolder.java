package de.rendavia.mticket.view.holder;

import android.view.ViewGroup;
import android.widget.TextView;

import de.rentero.mobile.android.R;

/**
 * A field whose own views show its value; the holder shows only its errors.
 */
public class SimpleViewHolder extends FieldViewHolder {

    private final TextView error;

    public SimpleViewHolder(ViewGroup view) {
        super(view);
        error = (TextView) view.findViewById(R.id.rentero_field_error);
    }

    @Override
    public void setError(String text) {
        DefaultViewHolder.show(error, text);
    }
}
