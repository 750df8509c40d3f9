package com.ixvatro.MdvCompanion.fragments;

import com.ixvatro.efa.basic.Line;

/** The lines page; the line lists (SimpleLineRVAdapter) hand a tapped line to its listener. */
public class LinesFragment2 extends MdvFragment
{
    public interface OnSimpleLineListItemClickListener
    {
        void onItemClick(Line line);
    }
}
