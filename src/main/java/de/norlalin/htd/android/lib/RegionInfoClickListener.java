/*
 * Shows a region's extra text in an alert when the info button of its row is tapped; the alert's
 * single OK button closes it through CancelDialogListener.
 */
package de.norlalin.htd.android.lib;

import android.app.AlertDialog;
import android.view.View;

import de.norlalin.htd.android.lib.util.TicketEntry;

class RegionInfoClickListener implements View.OnClickListener
{
    final RegionListAdapter adapter;
	final TicketEntry region;

	RegionInfoClickListener(RegionListAdapter adapter, TicketEntry region)
	{
        this.adapter = adapter;
		this.region = region;
	}

	@Override
	public void onClick(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
		builder.setMessage(region.getExtra())
		       .setCancelable(false)
		       .setPositiveButton("OK", new CancelDialogListener(this));
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
