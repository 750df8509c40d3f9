/*
 * Lists purchased tickets grouped into named segments, with an optional balance row at the very
 * top. The flattened adapter positions are: the balance row if present, then for each segment in
 * insertion order a header row followed by that segment's tickets. getItemCount, getItemViewType,
 * getOrderBasedOnPosition and getSegmentKeyBasedOnPosition each walk this same layout, so they
 * must stay consistent with each other. View holders bind themselves by calling back into the
 * adapter with their position. Headers of empty segments are hidden with GONE but still take a
 * position.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.viewholder.GenericRVViewHolder;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCurrentBalance;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingBalanceView;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingOrderView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class MentzTicketingOrdersRVAdapter extends RecyclerView.Adapter<GenericRVViewHolder>
{
	/**
	 * View type ids. EMPTY and HEADER_INVISIBLE both get the empty placeholder layout in
	 * onCreateViewHolder.
	 */
	private static final int VIEW_TYPE_HEADER_VISIBLE = 0;
	private static final int VIEW_TYPE_HEADER_INVISIBLE = 1;
	private static final int VIEW_TYPE_ORDER = 2;
	private static final int VIEW_TYPE_EMPTY = 3;
	private static final int VIEW_TYPE_BALANCEVIEW = 4;

	/**
	 * When non-null it takes position 0 and shifts every other position by one. Setting it makes
	 * no notify call.
	 */
	private MentzTicketingCurrentBalance balance;
	private View.OnClickListener onClickListener;
	/**
	 * A LinkedHashMap, so segments and their headers appear in the order they were first added.
	 */
	private LinkedHashMap<String, List<MentzTicketingPurchasedTicket>> segments = new LinkedHashMap<>();
	/**
	 * Flat list of every ticket added, whatever its segment. It is used for the duplicate check
	 * and for getItemCount.
	 */
	private final ArrayList<MentzTicketingPurchasedTicket> orders = new ArrayList<>();

	public MentzTicketingOrdersRVAdapter()
	{
		initSegment(I18n.get("MentzTicketing.ActiveOrders"));
		initSegment(I18n.get("MentzTicketing.RecentOrders"));
	}

	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		this.onClickListener = onClickListener;
	}

	public void setBalance(MentzTicketingCurrentBalance balance)
	{
		this.balance = balance;
	}

	/**
	 * Adds Order in Specific Segment sorting it
	 *
	 * @param segment
	 * @param order
	 */
	synchronized public void addToSegment(String segment, MentzTicketingPurchasedTicket order)
	{
		// A ticket whose ID is already present in any segment is ignored.
		for(MentzTicketingPurchasedTicket o:orders)
		{
			if(o.getTicketID().equals(order.getTicketID()))
			{
				return;
			}
		}

		List<MentzTicketingPurchasedTicket> orders;
		if (segments.containsKey(segment))
		{
			orders = segments.get(segment);
		}
		else
		{
			orders = new ArrayList<>();
			// An unknown segment is created on the fly and placed after all existing segments.
			segments.put(segment, orders);
		}
		if(orders.size() > 0)
		{
			// Keeps each segment sorted newest first by transaction time. Example: for times [300,
			// 200, 100], a new 250 is inserted at index 1, giving [300, 250, 200, 100]; a new 50
			// beats no entry and is appended at the last index. An equal time goes after the
			// existing entry.
			for(int i = 0; i < orders.size(); i++)
			{
				if(order.getTransactionTime() > orders.get(i).getTransactionTime())
				{
					orders.add(i, order);
					break;
				}
				else if(i == orders.size() - 1)
				{
					orders.add(order);
					break;
				}
			}
		}
		else
		{
			orders.add(order);
		}
		// The local orders shadows the field; this.orders is the flat list.
		this.orders.add(order);
	}



	/**
	 * Gets the Order by its position in the recycler view. Position 0 is a header.
	 * Useful for working inside the Adapter.
	 *
	 * @param position
	 * @return Order at the given adapter position
	 */
	synchronized private MentzTicketingPurchasedTicket getOrderBasedOnPosition(int position)
	{
		// The balance is returned through this method's ticket return type, so
		// MentzTicketingCurrentBalance is a subtype of MentzTicketingPurchasedTicket.
		if(position == 0 && balance != null)
		{
			return balance;
		}

		if(balance != null)
		{
			position--;
		}

		// index counts a header before each segment's tickets. Example without a balance, with
		// segment A holding 2 tickets and B holding 1: positions 1 and 2 map to A's tickets and 4
		// maps to B's ticket. Header positions 0 and 3 never match and give null.
		int index = 0;
		for (String segmentKey : segments.keySet())
		{
			index++;
			List<MentzTicketingPurchasedTicket> orders = segments.get(segmentKey);
			for (int i = 0; i < orders.size(); i++, index++)
			{
				if (index == position)
				{
					return orders.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Gets the Segment Key by its position in the recycler view. Position 0 is a header.
	 * Useful for working inside the Adapter.
	 *
	 * @param position
	 * @return Segment Key at the given adapter position
	 */
	synchronized private String getSegmentKeyBasedOnPosition(int position)
	{
		if(balance != null)
		{
			position--;
		}

		// Headers sit at 0, then at the previous header plus one plus that segment's size. For A
		// with 2 tickets and B with 1, the headers are 0 and 3; any other position gives null.
		int index = 0;
		for (String segmentKey : segments.keySet())
		{
			if (position == index)
			{
				return segmentKey;
			}

			index++;
			List<MentzTicketingPurchasedTicket> orders = segments.get(segmentKey);
			index += orders.size();
		}
		return null;
	}

	public void initSegment(String segmentHeaderText)
	{
		// An existing key is replaced by an empty list.
		segments.put(segmentHeaderText, new ArrayList<>());
	}

	@Override
	public GenericRVViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		GenericRVViewHolder holder = null;
		if (viewType == VIEW_TYPE_HEADER_VISIBLE)
		{
			DisplayMetrics metrics = parent.getContext().getResources().getDisplayMetrics();
			float scale = metrics.density;
			// Converts dp to pixels with rounding. Example: at density 2, 6dp gives (int)12.5 = 12
			// and 13dp gives 26.
			int paddingHalf = (int) (6 * scale + 0.5f);

			int padding = (int) (13 * scale + 0.5f);

			LinearLayout ll = new LinearLayout(parent.getContext());
			ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(params);

			TextView dhv = new TextView(parent.getContext());
			final LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
			dhv.setLayoutParams(llParams);
			dhv.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources().getDimension(R.dimen.text_size_primary));
			dhv.setPadding(paddingHalf, padding, paddingHalf, padding);

			ll.addView(dhv);

			// A 2dp-high bar in the primary colour under the header text.
			ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, parent.getContext().getResources().getDisplayMetrics()));

			LinearLayout separator = new LinearLayout(parent.getContext());
			separator.setLayoutParams(params1);
			separator.setBackgroundColor(parent.getContext().getResources().getColor(com.ixvatro.common.R.color.corporate_identity_primary_color));
			separator.setPadding(0, 0, 0, padding);
			ll.addView(separator);
			holder = new HeaderViewHolder(ll, dhv);
		}
		else if (viewType == VIEW_TYPE_ORDER)
		{
			MentzTicketingOrderView ov = new MentzTicketingOrderView(parent.getContext());
			ov.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder = new OrderViewHolder(ov);
		}
		else if (viewType == VIEW_TYPE_BALANCEVIEW)
		{
			MentzTicketingBalanceView bv = new MentzTicketingBalanceView(parent.getContext());
			bv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder = new BalanceViewHolder(bv);
		}
		else if (viewType == VIEW_TYPE_EMPTY || viewType == VIEW_TYPE_HEADER_INVISIBLE)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyler_view_empty_view_layout, parent, false);
			holder = new EmptyViewHolder(view);
		}
		// A view type not handled above leaves the holder null.
		return holder;
	}

	@Override
	public void onBindViewHolder(GenericRVViewHolder holder, int position)
	{
		// Each holder looks up its own data from the position.
		holder.setDataOnView(position);
	}

	@Override
	public int getItemCount()
	{
		// Counts one row per segment header, even for hidden empty ones, plus the balance row and
		// every ticket.
		int count = balance != null ? 1 : 0;
		count += segments.keySet().size();
		return count + orders.size();
	}

	synchronized public void clear()
	{
		orders.clear();
		segments.clear();
		balance = null;
		// Restores the two default segments so the headers return in the same order. No notify
		// call is made here.
		initSegment(I18n.get("MentzTicketing.ActiveOrders"));
		initSegment(I18n.get("MentzTicketing.RecentOrders"));
	}

	@Override
	synchronized public int getItemViewType(int position)
	{
		if(position == 0 && balance != null)
		{
			return VIEW_TYPE_BALANCEVIEW;
		}

		if(balance != null)
		{
			position--;
		}

		int index = 0;
		for (String segment : segments.keySet())
		{
			if (position == index)
			{
				return VIEW_TYPE_HEADER_VISIBLE;
			}
			// After adding the size, positions from header+1 up to index belong to this segment's
			// tickets. The following index++ then skips past the last ticket to the next header.
			// Example for A(2), B(1): 0 is a header, 1 and 2 are tickets, 3 is a header, 4 is a
			// ticket, and 5 gives -1.
			index += segments.get(segment).size();
			if (index >= position)
			{
				return VIEW_TYPE_ORDER;
			}
			index++;
		}

		return -1;
	}

	/**
	 * Concatenates the segments in display order, each newest first.
	 */
	synchronized public ArrayList<MentzTicketingPurchasedTicket> getAllOrders()
	{
		ArrayList<MentzTicketingPurchasedTicket> all = new ArrayList<>();
		Iterator it = segments.keySet().iterator();

		while (it.hasNext())
		{
			String key = (String) it.next();
			List<MentzTicketingPurchasedTicket> orders = segments.get(key);
			all.addAll(orders);
		}

		return all;
	}

	/**
	 * Sums the segment sizes; this equals orders.size(), since addToSegment adds each ticket to
	 * both.
	 */
	synchronized public int getOrderCount()
	{
		int counter = 0;
		Iterator it = segments.keySet().iterator();

		while (it.hasNext())
		{
			String key = (String) it.next();
			counter += segments.get(key).size();
		}

		return counter;
	}

	private class HeaderViewHolder extends GenericRVViewHolder
	{
		private TextView dhv;

		HeaderViewHolder(final View itemView, TextView dhv)
		{
			super(itemView);
			this.dhv = dhv;
		}

		@Override
		public void setDataOnView(int position)
		{
			String segmentKey = getSegmentKeyBasedOnPosition(position);
			dhv.setText(segmentKey);
			// The lookup assumes the position is a header position, for which
			// getSegmentKeyBasedOnPosition returns a key. Empty segments collapse to GONE, so they
			// take no space while keeping their position.
			if(segments.get(segmentKey).size() > 0)
			{
				dhv.setVisibility(View.VISIBLE);
				itemView.setVisibility(View.VISIBLE);
			}
			else
			{
				dhv.setVisibility(View.GONE);
				itemView.setVisibility(View.GONE);
			}
		}
	}

	private class OrderViewHolder extends GenericRVViewHolder
	{
		private MentzTicketingOrderView ov;

		OrderViewHolder(View itemView)
		{
			super(itemView);
			ov = ((MentzTicketingOrderView) itemView);
		}

		@Override
		public void setDataOnView(int position)
		{
			MentzTicketingPurchasedTicket order = getOrderBasedOnPosition(position);
			ov.setOrder(order);
			if (onClickListener != null)
			{
				ov.setOnClickListener(onClickListener);
			}
		}
	}

	private class BalanceViewHolder extends GenericRVViewHolder
	{
		private MentzTicketingBalanceView bv;

		BalanceViewHolder(View itemView)
		{
			super(itemView);
			bv = ((MentzTicketingBalanceView) itemView);
		}

		@Override
		public void setDataOnView(int position)
		{
			// The cast holds because only position 0 with a balance set gets this view type, and
			// getOrderBasedOnPosition returns the balance there.
			MentzTicketingCurrentBalance balance = (MentzTicketingCurrentBalance) getOrderBasedOnPosition(position);
			bv.setBalance(balance);
			if (onClickListener != null)
			{
				bv.setOnClickListener(onClickListener);
			}
		}
	}

	private class EmptyViewHolder extends GenericRVViewHolder
	{

		EmptyViewHolder(final View itemView)
		{
			super(itemView);
		}

		@Override
		public void setDataOnView(int position)
		{

		}
	}
}
