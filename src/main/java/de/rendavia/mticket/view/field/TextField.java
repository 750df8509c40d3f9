package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.FieldViewHolder;

/**
 * A text typed in by the user.
 */
public class TextField extends DefaultTextField {

    public TextField(FieldItemView item) {
        super(item);
    }

    /** Whether a tap opens the input. */
    public boolean isEditableField() {
        return true;
    }

    /** Called when the field's views are made, to show the field's state in them. */
    public void onUpdate() {
    }

    /** The holder showing a payment, for fields that show one. */
    public FieldViewHolder getPaymentView() {
        return null;
    }

    @Override
    protected void onFieldClick(FieldViewHolder viewHolder) {
        if (isEditableField()) {
            super.onFieldClick(viewHolder);
        }
    }

    @Override
    protected void onFieldEvent(FieldViewHolder viewHolder, String methodName, int state) {
        if (state == 1) {
            onUpdate();
        }
    }
}
