package de.rendavia.mticket.view.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rentero.mobile.android.R;

/**
 * A field row with label, value, info line and error line (rentero_layoutfield_default and the
 * layouts built like it; a layout may leave some of them out). Empty lines are hidden.
 */
public class DefaultViewHolder extends FieldViewHolder {

    private final TextView label;
    private final TextView value;
    private final TextView info;
    private final TextView error;

    public DefaultViewHolder(ViewGroup view) {
        super(view);
        label = (TextView) view.findViewById(R.id.rentero_field_label);
        value = (TextView) view.findViewById(R.id.rentero_field_value);
        info = (TextView) view.findViewById(R.id.rentero_field_info);
        error = (TextView) view.findViewById(R.id.rentero_field_error);
    }

    static void show(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setLabel(String text) {
        show(label, text);
    }

    @Override
    public void setValue(String text) {
        show(value, text);
    }

    @Override
    public void setInfo(CharSequence text) {
        show(info, text);
    }

    @Override
    public void setError(String text) {
        show(error, text);
    }

    public TextView getInfoView() {
        return info;
    }
}
