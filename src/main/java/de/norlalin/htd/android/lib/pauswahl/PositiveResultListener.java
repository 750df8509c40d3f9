package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

import de.norlalin.htd.android.lib.EntitlementFragment;

/**
 * Only the positive button opens the upload screen again. Every other button just closes the dialog.
 */
class PositiveResultListener implements DialogInterface.OnClickListener {
    final ProductSelectionFragment owner;

    PositiveResultListener(ProductSelectionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            owner.showFragment(new EntitlementFragment(false));
        }

        // Runs for every button, after the upload screen is shown when positive.
        dialog.dismiss();
    }
}
