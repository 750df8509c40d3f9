package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.EntitlementFragment;

/**
 * As ints the hex codes are -1 and -2. The neutral button (-3) only dismisses.
 */
class DeleteOrCancelListener implements DialogInterface.OnClickListener {
    final ProductSelectionFragment owner;

    DeleteOrCancelListener(ProductSelectionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 0xFFFFFFFF: positive button, 0xFFFFFFFE: negative button
        if(which == 0xFFFFFFFF) {
            // Goes on with the purchase of the product at the index findYoungTicketIndex returns.
            owner.selectItem(owner.findYoungTicketIndex());
        } else if(which == 0xFFFFFFFE) {
            owner.showFragment(new EntitlementFragment(false));
        }

        dialog.dismiss();
    }
}
