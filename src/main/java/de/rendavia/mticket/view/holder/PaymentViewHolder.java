/*
 * Binds the three views of a payment row, a logo image, a title and an action text, which the
 * constructor looks up once from the row's ViewGroup. Each setter then writes straight to its
 * view.
 */
package de.rendavia.mticket.view.holder;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.rentero.mobile.android.R;

/**
 * The chosen payment method: logo, name and what a tap does.
 */
public class PaymentViewHolder extends DefaultViewHolder {

    private final ImageView logo;
    private final TextView title;
    private final TextView action;

    public PaymentViewHolder(ViewGroup view) {
        super(view);
        // If an id is missing from the inflated row, findViewById returns null and the matching
        // setter throws on its first call.
        logo = (ImageView) view.findViewById(R.id.rentero_payment_logo);
        title = (TextView) view.findViewById(R.id.rentero_payment_title);
        action = (TextView) view.findViewById(R.id.rentero_payment_action);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setLogo(Drawable drawable) {
        logo.setImageDrawable(drawable);
    }

    public void setActionText(String text) {
        action.setText(text);
    }
}
