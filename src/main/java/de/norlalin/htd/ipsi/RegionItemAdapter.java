/*
 * Binds TicketEntry items to the row layout given by its resource id and shows only each entry's
 * title. Items must be TicketEntry, or the cast in getView fails.
 */
package de.norlalin.htd.ipsi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.TicketEntry;

import java.util.List;

/**
 * Rows of found regions (search results): the region's name.
 */
public class RegionItemAdapter extends ArrayAdapter {
    private final int resource;

    public RegionItemAdapter(Context context, List items, int resource) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The arrow and info button are hidden only when a row is first inflated; a recycled row
        // already has them hidden. The title is set on every call.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            view.findViewById(R.id.arrow).setVisibility(View.GONE);
            view.findViewById(R.id.info_btn).setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.txt_title)).setText(((TicketEntry) getItem(position)).getTitle());
        return view;
    }
}
