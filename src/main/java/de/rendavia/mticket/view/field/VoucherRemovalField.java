/*
 * A voucher row whose first tap sets a removal flag, shows a removed notice and reports the change
 * to the item view. From then on the field writes "remove" under its key instead of its text.
 */
package de.rendavia.mticket.view.field;

import com.google.gson.JsonObject;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rentero.mobile.android.R;

/**
 * A voucher of the cart; a tap marks it for removal, which the form then writes as "remove".
 */
public class VoucherRemovalField extends DisplayTextField {

    private boolean removing;

    public VoucherRemovalField(FieldItemView item) {
        super(item);
    }

    @Override
    protected void onFieldClick(FieldViewHolder viewHolder) {
        // Further taps are ignored, so the change is reported once; the flag is never cleared.
        if (!removing) {
            removing = true;
            setInfoText(getContext().getString(R.string.rentero_voucher_removed));
            getItemView().onFieldChanged();
        }
    }

    @Override
    public void writeToJson(JsonObject target, boolean all, boolean favourite) {
        if (removing) {
            putValue(target, "remove");
        } else {
            // Without removal, the shown text is written, if the row had any.
            super.writeToJson(target, all, favourite);
        }
    }
}
