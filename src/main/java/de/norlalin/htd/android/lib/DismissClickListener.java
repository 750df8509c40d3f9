/*
 * Dialog button listener that only closes the dialog whose button was pressed, whatever button
 * index it receives.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final FavoritenFragment fragment;

    DismissClickListener(FavoritenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
