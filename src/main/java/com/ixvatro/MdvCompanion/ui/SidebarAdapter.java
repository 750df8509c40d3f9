/*
 * Adapts SidebarItem entries to rows showing each item's label translated through I18n. A
 * SidebarMenuItem also gets its icon, with the bitmap taking precedence over the drawable id;
 * other item types show no icon.
 */
package com.ixvatro.MdvCompanion.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;

/** The sidebar's entries in order, each shown as its icon and translated label. */
public class SidebarAdapter extends ArrayAdapter<SidebarItem>
{
    public SidebarAdapter(Context context)
    {
        // The resource is given to ArrayAdapter, but getView inflates rows itself.
        super(context, R.layout.sidebar_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused; a new one is inflated only when there is none.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.sidebar_item, parent, false);
        SidebarItem item = getItem(position);
        ((TextView) row.findViewById(R.id.sidebar_item_label)).setText(I18n.get(item.getLabelKey()));
        ImageView icon = (ImageView) row.findViewById(R.id.sidebar_item_icon);
        // Cleared first because a recycled row may still hold another item's icon, which an item
        // without an icon would otherwise show.
        icon.setImageDrawable(null);
        if (item instanceof SidebarMenuItem)
        {
            SidebarMenuItem menuItem = (SidebarMenuItem) item;
            if (menuItem.getIconBitmap() != null)
            {
                icon.setImageBitmap(menuItem.getIconBitmap());
            }
            else if (menuItem.getIconId() != 0)
            {
                icon.setImageResource(menuItem.getIconId());
            }
        }
        return row;
    }
}
