/*
 * Shows disruption lines in a RecyclerView, one DisruptionLineView per row, and keeps favourite
 * lines in a block at the top of the list. lastFavoriteIndex marks the last row of that block and
 * is -1 when the block is empty. updateFavoriteLinePosition moves a row into the block, at the
 * place chosen by the configured comparator or by the standard one. Every change to the list is
 * followed by the matching notify call, so the view stays in step with the data.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.DisruptionFragment2;
import com.ixvatro.MdvCompanion.ui.DisruptionLineView;
import com.ixvatro.MdvCompanion.ui.DisruptionLineView.DisruptionLineViewListener;
import com.ixvatro.common.util.DisruptionUtil;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.basic.Line;

import java.util.ArrayList;
import java.util.Collections;

public class DisruptionLineAdapter extends RecyclerView.Adapter<DisruptionLineAdapter.DisruptionLineViewHolder>
{
	/**
	 * Backing list; row i shows element i.
	 */
	private ArrayList<DisruptionLine> disruptionLines;
	private DisruptionLineViewListener disruptionLineViewListener;


	/**
	 * Index of the last favourite row; -1 means there are no favourites yet.
	 */
	public int lastFavoriteIndex=-1;

	public DisruptionLineAdapter()
	{

		disruptionLines=new ArrayList<>();
	}


	/**
	 * Keeps the given list itself, so later add or move calls change the caller's list too.
	 */
	public DisruptionLineAdapter(ArrayList<DisruptionLine> lines)
	{

		disruptionLines=lines;
	}

	/**
	 * Each line goes through add(l), which appends and refreshes the whole list once per element.
	 */
	public void append(ArrayList<DisruptionLine> disruptionLines)
	{
		for(DisruptionLine l:disruptionLines)
		{
			add(l);
		}
	}

	/**
	 * A position of -1 appends the line and refreshes every row; any other position inserts at
	 * that index so only one insertion is animated.
	 */
	public void add(int position, DisruptionLine disrLine)
	{
		if (position == -1)
		{
			disruptionLines.add(disrLine);
			notifyDataSetChanged();
		}
		else
		{
			disruptionLines.add(position, disrLine);
			notifyItemInserted(position);
		}
	}


	public void add(DisruptionLine disrLine)
	{
		add(-1, disrLine);
	}

	/**
	 * Also resets lastFavoriteIndex, so the next favourite starts the block again at row 0.
	 */
	public void clear()
	{
		notifyItemRangeRemoved(0, disruptionLines.size());
		disruptionLines.clear();
		lastFavoriteIndex=-1;
	}

	/**
	 * Matches rows by the identifier DisruptionUtil builds from each Line, not by object identity.
	 * It returns the first matching row, or -1. The loop only compares when the given line's
	 * getLine() is non-null; otherwise it falls through to -1.
	 */
	public int getIndex(DisruptionLine disruptionLine)
	{
		Line line=disruptionLine.getLine();
		String coreValuesId = DisruptionUtil.createIdentifierForLine(line);

		for (int i = 0; i < getItemCount(); i++)
		{
			if (disruptionLine.getLine() != null)
			{
				Line curLine = disruptionLines.get(i).getLine();
				String curId = DisruptionUtil.createIdentifierForLine(curLine);
				if (curId.equals(coreValuesId))
				{
					return i;
				}
			}
		}
		return -1;
	}

	public void updateFavoriteLinePosition(int fromPosition)
	{
		if (lastFavoriteIndex!=-1) {

			// The line is removed before the sublist is copied, so rows 0..lastFavoriteIndex are
			// the current favourites when fromPosition lies after the block.
			DisruptionLine dL = disruptionLines.remove(fromPosition);
			ArrayList<DisruptionLine> favoritedLines =new ArrayList<>(disruptionLines.subList(0, lastFavoriteIndex+1));
			favoritedLines.add(dL);
			if(CompanionAppConfig.getInstance().Custom_Disruption_Line_Comparator!=null) {
				Collections.sort(favoritedLines, CompanionAppConfig.getInstance().Custom_Disruption_Line_Comparator);
			}else{
				Collections.sort(favoritedLines, new DisruptionFragment2.StandartDisrtuptionLineComparator());
			}
			// The sorted copy shows where the new favourite belongs. Example: with favourites at
			// rows 0 and 1 and fromPosition 4, the copy has three items; if dL sorts second,
			// toPosition is 1, the row moves from 4 to 1 and lastFavoriteIndex becomes 2.
			int toPosition = favoritedLines.indexOf(dL);

			disruptionLines.add(toPosition, dL);

			notifyItemMoved(fromPosition, toPosition);
			lastFavoriteIndex++;
		}
		else
		{
			// No favourites yet: the index becomes 0 and the line moves to the top row.
			lastFavoriteIndex++;
			DisruptionLine dL = disruptionLines.remove(fromPosition);
			disruptionLines.add(lastFavoriteIndex, dL);

			notifyItemMoved(fromPosition, lastFavoriteIndex);
		}
	}

	/**
	 * Moves one row without changing lastFavoriteIndex.
	 */
	public void updateFavoriteLinePositon(int fromPosition, int toPosition) {
		DisruptionLine dL = disruptionLines.remove(fromPosition);
		disruptionLines.add(toPosition, dL);

		notifyItemMoved(fromPosition, toPosition);
	}


	@Override
	public DisruptionLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		DisruptionLineView disruptionLineView = new DisruptionLineView(parent.getContext());
		// getDimension returns pixels for the current density; the cast truncates them. The
		// minimum height keeps every row at least this tall, while WRAP_CONTENT lets taller
		// content grow.
		int hightInPixel=(int)parent.getResources().getDimension(R.dimen.disruption_list_element_height);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		disruptionLineView.setLayoutParams(params);
		disruptionLineView.setMinimumHeight(hightInPixel);

		// The listener is attached only when a view is created, so a listener set later reaches
		// only views created after that.
		if(disruptionLineViewListener!=null)
		{
			disruptionLineView.setLineViewListener(disruptionLineViewListener);
		}

		return new DisruptionLineViewHolder(disruptionLineView);
	}

	@Override
	public void onBindViewHolder(DisruptionLineViewHolder holder, int position)
	{
		holder.disrLineView.setDisruptionLine(disruptionLines.get(position));
	}





	@Override
	public int getItemCount()
	{
		return disruptionLines.size();
	}

	/**
	 * Returns the backing list itself; changes made through it are not reported to the
	 * RecyclerView.
	 */
	public ArrayList<DisruptionLine> getDisruptionLines()
	{
		return disruptionLines;
	}

	/**
	 * Swaps in the given list and redraws all rows; lastFavoriteIndex is not touched here.
	 */
	public void setDisruptionLines(ArrayList<DisruptionLine> disruptionLines)
	{
		this.disruptionLines = disruptionLines;
		notifyDataSetChanged();
	}

	public DisruptionLineViewListener getDisruptionLineViewListener()
	{
		return disruptionLineViewListener;
	}

	public void setDisruptionLineViewListener(DisruptionLineViewListener disruptionLineViewListener)
	{
		this.disruptionLineViewListener = disruptionLineViewListener;
	}


	public static class DisruptionLineViewHolder extends RecyclerView.ViewHolder
	{
		DisruptionLineView disrLineView;

		public DisruptionLineViewHolder(View itemView)
		{
			super(itemView);
			// The cast requires the item view to be a DisruptionLineView, as onCreateViewHolder
			// supplies.
			disrLineView = (DisruptionLineView) itemView;
		}
	}
}
