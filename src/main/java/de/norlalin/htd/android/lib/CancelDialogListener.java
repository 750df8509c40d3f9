/*
 * Closes an alert dialog by cancelling it when its button is pressed; RegionInfoClickListener
 * passes it as the OK button's handler.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener
{
    final RegionInfoClickListener infoClickListener;

	CancelDialogListener(RegionInfoClickListener delegate)
	{
		this.infoClickListener = delegate;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
