/*
 * Shows an element as a headline row by swapping in the headline layout; everything else comes
 * from DisplayTextField.
 */
package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.DefaultViewHolder;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

/**
 * A headline over the following rows: the element's label.
 */
public class DisplayHeadlineField extends DisplayTextField {

    public DisplayHeadlineField(FieldItemView item) {
        super(item);
    }

    @Override
    protected FieldViewHolder createViewHolder(LayoutInflater inflater, BlockElement element) {
        // The row is inflated with the item view as parent for its layout params but not attached,
        // which is left to the caller.
        return new DefaultViewHolder((ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_headline,
                getItemView(), false));
    }
}
