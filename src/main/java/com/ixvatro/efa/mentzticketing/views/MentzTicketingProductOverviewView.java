/*
 * Shows one product as its bold name above its description and keeps the product so a tap handler
 * can read it back through getProduct. The texts are set once, in the constructor.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;

/** A product in the product list: its name and description. */
public class MentzTicketingProductOverviewView extends LinearLayout
{
    private final MentzTicketingParentProduct product;

    public MentzTicketingProductOverviewView(Context context, MentzTicketingParentProduct product)
    {
        super(context);
        this.product = product;
        setOrientation(VERTICAL);
        setPadding(24, 16, 24, 16);
        TextView name = new TextView(context);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setText(product.getName());
        addView(name);
        TextView description = new TextView(context);
        // A null description shows as an empty line.
        description.setText(product.getDescription());
        addView(description);
    }

    public MentzTicketingParentProduct getProduct()
    {
        return product;
    }
}
