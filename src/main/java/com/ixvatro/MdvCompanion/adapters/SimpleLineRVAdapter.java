/*
 * A RecyclerView adapter over its own copy of a line list. Each row is a single TextView of the
 * form "number   destination", and a tap passes that row's Line to the listener given at
 * construction. clear and setLineList replace the contents and redraw the whole list.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.LinesFragment2;
import com.ixvatro.efa.basic.Line;

import java.util.ArrayList;
import java.util.List;

/** A plain list of lines, each as its number and destination; a tap hands the line on. */
public class SimpleLineRVAdapter extends RecyclerView.Adapter<SimpleLineRVAdapter.LineViewHolder>
{
    /**
     * The adapter's own list; setLineList copies into it, so later changes to the caller's list
     * are not shown.
     */
    private final List<Line> lines = new ArrayList<>();
    private final LinesFragment2.OnSimpleLineListItemClickListener listener;

    public SimpleLineRVAdapter(LinesFragment2.OnSimpleLineListItemClickListener listener)
    {
        this.listener = listener;
    }

    public void clear()
    {
        lines.clear();
        notifyDataSetChanged();
    }

    /**
     * lineList must not be null; addAll throws on null.
     */
    public void setLineList(List<Line> lineList)
    {
        lines.clear();
        lines.addAll(lineList);
        notifyDataSetChanged();
    }

    @Override
    public LineViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The root of journey_row must be a TextView, or this cast throws.
        return new LineViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.journey_row, parent, false));
    }

    @Override
    public void onBindViewHolder(LineViewHolder holder, int position)
    {
        final Line line = lines.get(position);
        holder.text.setText(line.getNumber() + "   " + line.getDestination());
        // The listener is set on each bind, so a reused row always passes its current line.
        holder.text.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onItemClick(line);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return lines.size();
    }

    /**
     * The row view itself is the only view held.
     */
    static class LineViewHolder extends RecyclerView.ViewHolder
    {
        final TextView text;

        LineViewHolder(TextView itemView)
        {
            super(itemView);
            text = itemView;
        }
    }
}
