/*
 * Closes the dialog on any button press and does nothing else.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final ProductSelectionFragment owner;

    DismissListener(ProductSelectionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing, unlike cancelling, does not run a cancel listener set on the dialog.
        dialog.dismiss();
    }
}
