package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.DialogUtil;

/**
 * Positive goes on to the ticket purchase. Negative asks whether to delete through a second
 * confirm dialog, answered in DeleteEntitlementListener.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final ProductSelectionFragment owner;

    DeleteConfirmListener(ProductSelectionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            owner.selectItem(owner.findYoungTicketIndex());
        } else if(which == DialogInterface.BUTTON_NEGATIVE) {
            DialogUtil.showConfirmDialog(owner.getContext(), R.string.title_Informations, owner.getString(R.string.ent_delete_confirm), R.string.polish_command_delete, new DeleteEntitlementListener(this), true);
        }

        // This dialog is dismissed for every button, after any follow-up dialog has been opened.
        dialog.dismiss();
    }
}
