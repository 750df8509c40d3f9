/*
 * Builds a vertical list: for each category a header, then one overview row per product, in the
 * map's iteration order. The product rows are also kept in productViews, so one click listener can
 * later be attached to all of them while the headers get none. All views are created once in the
 * constructor, so a different product map needs a new layout.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The products under a header for each category, in the server's order. */
public class MentzTicketingProductListLayout extends LinearLayout
{
    /**
     * Holds only the product rows, not the category headers.
     */
    private final List<MentzTicketingProductOverviewView> productViews = new ArrayList<>();

    public MentzTicketingProductListLayout(Context context, Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> productsByCategory)
    {
        super(context);
        setOrientation(VERTICAL);
        // A category with an empty product list still gets its header.
        for (Map.Entry<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> category : productsByCategory.entrySet())
        {
            TextView header = new TextView(context);
            header.setPadding(24, 12, 24, 12);
            header.setBackgroundResource(R.drawable.emphasized_bar_background);
            header.setText(category.getKey().getName());
            addView(header);
            for (MentzTicketingParentProduct product : category.getValue())
            {
                MentzTicketingProductOverviewView productView = new MentzTicketingProductOverviewView(context, product);
                productViews.add(productView);
                addView(productView);
            }
        }
    }

    /** Hears taps on the products (the view is a MentzTicketingProductOverviewView). */
    public void setProductViewClickListener(OnClickListener listener)
    {
        for (MentzTicketingProductOverviewView productView : productViews)
        {
            // Replaces any earlier listener on each row; passing null removes it.
            productView.setOnClickListener(listener);
        }
    }
}
