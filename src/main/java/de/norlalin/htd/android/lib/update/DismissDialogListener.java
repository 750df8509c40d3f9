/*
 * Dialog button handler that closes the dialog on any button click, ignoring the button index and
 * its stored owner.
 */
package de.norlalin.htd.android.lib.update;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final UpdateManager owner;

	DismissDialogListener(UpdateManager owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
