/*
 * A display row like DisplayTextField that inflates the summary layout instead of the default one.
 * DefaultViewHolder fills whichever label, value, info and error views that layout has.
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
 * A line of the summary (item or fee): label and amount side by side.
 */
public class SummaryField extends DisplayTextField {

    public SummaryField(FieldItemView item) {
        super(item);
    }

    @Override
    protected FieldViewHolder createViewHolder(LayoutInflater inflater, BlockElement element) {
        // With attachToRoot false, the item view only supplies layout parameters; the row is not
        // added to it here.
        return new DefaultViewHolder((ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_summary,
                getItemView(), false));
    }
}
