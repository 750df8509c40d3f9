/*
 * Cancels the dialog on any button press, whatever the button index.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ProductSelectionFragment owner;

    CancelClickListener(ProductSelectionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancelling, unlike dismissing, also runs any cancel listener set on the dialog.
        dialog.cancel();
    }
}
