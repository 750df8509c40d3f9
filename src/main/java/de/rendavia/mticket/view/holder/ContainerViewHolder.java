package de.rendavia.mticket.view.holder;

import android.widget.LinearLayout;

/**
 * A field that holds the rows of other fields.
 */
public class ContainerViewHolder extends FieldViewHolder {

    public ContainerViewHolder(LinearLayout view) {
        super(view);
    }
}
