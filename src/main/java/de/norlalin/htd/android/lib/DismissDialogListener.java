/*
 * Dismisses the dialog when its button is pressed; RegionSelectFragment gives it to the message
 * shown when a name search finds nothing.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener
{
    final RegionSelectFragment fragment;

	DismissDialogListener(RegionSelectFragment fragment)
	{
        this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.dismiss();
	}
}
