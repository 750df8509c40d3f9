/*
 * Fills rows of the given layout with a product's title and an icon looked up by name among the
 * app's drawables. A view handed back by the list is reused, so every row rewrites both title and
 * icon.
 */
package de.norlalin.htd.android.lib.pauswahl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.ProductItem;

import java.util.List;

/**
 * Rows of products: title and icon (a drawable named by the product, else the ticket icon).
 */
public class ProductAdapter extends ArrayAdapter {
    private final int resource;

    public ProductAdapter(Context context, List items, int resource) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ProductItem item = (ProductItem) getItem(position);
        ((TextView) view.findViewById(R.id.txt_title)).setText(item.getTitle());
        // getIdentifier returns 0 when no drawable has that name, and 0 selects the default ticket
        // icon below.
        int icon = getContext().getResources().getIdentifier(item.getIcon(), "drawable", getContext().getPackageName());
        ((ImageView) view.findViewById(R.id.img_user)).setImageResource(icon != 0 ? icon : R.drawable.ic_ticketkaufen);
        return view;
    }
}
