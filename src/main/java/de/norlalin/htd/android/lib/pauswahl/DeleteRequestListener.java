/*
 * Reacts only to the negative button, which opens a second confirm dialog whose answer
 * DeleteEntitlementConfirmListener handles, while the positive and neutral buttons just close.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.DialogUtil;

class DeleteRequestListener implements DialogInterface.OnClickListener {
    final ProductSelectionFragment owner;

    DeleteRequestListener(ProductSelectionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_NEGATIVE) {
            DialogUtil.showConfirmDialog(owner.getContext(), R.string.title_Informations, owner.getString(R.string.ent_delete_confirm), R.string.polish_command_delete, new DeleteEntitlementConfirmListener(this), true);
        }

        // The first dialog is dismissed for every button, including after the confirm dialog is
        // shown.
        dialog.dismiss();
    }
}
