package de.rendavia.mticket.view.holder;

import android.view.View;

/**
 * The views of one field; a field without label, value or messages keeps only its root view.
 */
public class FieldViewHolder {

    private final View view;

    public FieldViewHolder(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setLabel(String label) {
    }

    public void setValue(String value) {
    }

    public void setInfo(CharSequence info) {
    }

    public void setError(String error) {
    }
}
