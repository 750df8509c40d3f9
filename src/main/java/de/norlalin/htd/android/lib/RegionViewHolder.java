/*
 * Caches a region row's views so RegionListAdapter looks them up once per inflated row and reuses
 * them when the row is recycled.
 */
package de.norlalin.htd.android.lib;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class RegionViewHolder
{
    final RegionListAdapter adapter;

	public RegionViewHolder(RegionListAdapter adapter)
	{
        this.adapter = adapter;
	}

	public ImageView userImage = null;
    public ImageView arrowImage = null;
	public TextView titleText = null;
	public ImageButton infoButton = null;
}
