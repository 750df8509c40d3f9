/*
 * Binds the region list rows, which hold either single regions (TicketEntry) or named groups
 * (TicketGroup). Row views are inflated once and reused through a RegionViewHolder kept in the
 * view's tag. Each bind therefore resets the drawable, arrow and info button before setting them
 * for the current entry. The entry whose kvp equals the active kvp read from preferences at
 * construction is drawn with the selected icon and text style.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.util.TicketEntry;
import de.norlalin.htd.android.lib.util.TicketGroup;

import java.util.List;

public class RegionListAdapter extends ArrayAdapter
{
	private final String tag = "RegionsauswahlListImpl";

	Context context;
    int activeRegionKvp;

	public RegionListAdapter(Context context, List entries, int resource)
	{
		super(context, resource, entries);
		this.context = context;
	    SharedPreferences prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		// -1 when nothing is saved; that value can't match an entry in the kvp >= 0 branch, so
		// nothing is marked selected then.
		this.activeRegionKvp = prefs.getInt("ACTIVE_KVP", -1);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		final RegionViewHolder holder;

		// A recycled view brings its holder in the tag, so findViewById runs only for newly
		// inflated rows.
		if (view == null)
		{
			holder = new RegionViewHolder(this);

			view = LayoutInflater.from(context).inflate(R.layout.regions_row, null);

			holder.titleText = (TextView) view.findViewById(R.id.txt_title);
			holder.userImage = (ImageView) view.findViewById(R.id.img_user);
			holder.arrowImage = (ImageView) view.findViewById(R.id.arrow);
			
			holder.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.arrowImage.setVisibility(View.GONE);
			
			holder.infoButton = (ImageButton) view.findViewById(R.id.info_btn);
			holder.infoButton.setVisibility(View.GONE);

			view.setTag(holder);
		}
		else
		{
			holder = (RegionViewHolder) view.getTag();
			
			// A recycled row may still show the arrow or end drawable of a group row bound before,
			// so these are cleared first.
			holder.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.arrowImage.setVisibility(View.GONE);
			holder.infoButton.setVisibility(View.GONE);
		}

		Object entry = getItem(position);

		if(entry instanceof TicketEntry)
		{
			TicketEntry ticketEntry = (TicketEntry)entry;
			holder.titleText.setText(ticketEntry.getTitle());
			holder.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.arrowImage.setVisibility(View.GONE);
			holder.infoButton.setVisibility(View.GONE);
			
			try
			{
				int kvp = ticketEntry.getKvp();

				// Entries with a negative kvp get the plain image and text style, whatever the
				// recycled view showed.
				holder.titleText.setTextAppearance(getContext(), R.style.itemText);
				holder.userImage.setImageResource(R.drawable.ic_region_no);
				// Example: with ACTIVE_KVP 7, the entry with kvp 7 gets ic_region_ext and
				// itemSelectedText, while kvp 3 keeps the plain icon and style.
				if (kvp >= 0)
				{
					if(activeRegionKvp == kvp)
					{
						holder.userImage.setImageResource(R.drawable.ic_region_ext);
						holder.titleText.setTextAppearance(getContext(), R.style.itemSelectedText);
					}
					else
					{
						holder.titleText.setTextAppearance(getContext(), R.style.itemText);
						holder.userImage.setImageResource(R.drawable.ic_region_no);
					}
				}
				
				// The listener is replaced on every bind, so a reused row opens the text of the
				// entry it now shows.
				if(ticketEntry != null && ticketEntry.getExtra() != null  && !ticketEntry.getExtra().isEmpty())
				{
					holder.infoButton.setVisibility(View.VISIBLE);
					holder.infoButton.setOnClickListener(new RegionInfoClickListener(this, ticketEntry));
				}
				else
				{
					holder.infoButton.setVisibility(View.GONE);
				}
			}
			catch (NumberFormatException e)
			{
			}
			
		}
		else if(entry instanceof TicketGroup)
		{
			// Sichtbarer Ort => Regionen-Auswahl
			TicketGroup ptg = (TicketGroup)entry;
			holder.titleText.setText(ptg.getName());
			holder.titleText.setTextAppearance(getContext(), R.style.itemText);
			holder.userImage.setImageResource(R.drawable.ic_region_no);
			
			if(holder.infoButton.getVisibility() == View.GONE)
			{
				// The arrow marks a group row, whose tap opens a sub-list of its entries.
				holder.arrowImage.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eintrag, 0);
			}
		}

		return view;
	}
}
