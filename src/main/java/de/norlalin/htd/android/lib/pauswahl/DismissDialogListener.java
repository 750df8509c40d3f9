/*
 * Dialog button listener that only dismisses its dialog; the product list uses it to close its
 * must-be-logged-in notice.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final ProductSelectionFragment outerFragment;

    DismissDialogListener(ProductSelectionFragment outerFragment) {

        this.outerFragment = outerFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
