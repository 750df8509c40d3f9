package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.EntitlementFragment;

/**
 * The neutral button only dismisses.
 */
class DeleteOrCancelListener implements DialogInterface.OnClickListener {
    final ProductSelectionFragment owner;

    DeleteOrCancelListener(ProductSelectionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // Goes on with the purchase of the product at the index findYoungTicketIndex returns.
            owner.selectItem(owner.findYoungTicketIndex());
        } else if(which == DialogInterface.BUTTON_NEGATIVE) {
            owner.showFragment(new EntitlementFragment(false));
        }

        dialog.dismiss();
    }
}
