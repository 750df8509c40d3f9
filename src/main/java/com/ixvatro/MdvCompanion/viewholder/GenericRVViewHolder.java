package com.ixvatro.MdvCompanion.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A RecyclerView row that fills itself for its position. */
public abstract class GenericRVViewHolder extends RecyclerView.ViewHolder
{
    public GenericRVViewHolder(View itemView)
    {
        super(itemView);
    }

    public abstract void setDataOnView(int position);
}
