/*
 * Renders one row per credit ticket by pairing the adapter's item list with a parallel product
 * list, both read at the same position. The title and value fill the left and right text views.
 * The description row shows the ticket's own description, unless no product is known or the
 * product is hidden from the product list; then it shows a hint string led by an inline info
 * badge. Rows are recycled through a view holder kept in each view's tag.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.mticket.model.credit.Ticket2;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.ui.util.StringUtils;
import de.rentero.mobile.android.R;

import java.util.List;

public final class CreditTicketAdapter extends ArrayAdapter<Ticket2> {

    /**
     * Parallel to the item list: entry i is the product for ticket i, or null when none was found,
     * so both lists must keep the same length and order.
     */
    private final List<Product> creditInfos;
    /**
     * Layout inflated for new rows in getView.
     */
    private final int layoutResId;

    public CreditTicketAdapter(Context context, int layoutResId, List<Ticket2> valueInfos, List<Product> creditInfos) {
        super(context, 0, valueInfos);
        this.creditInfos = creditInfos;
        this.layoutResId = layoutResId;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        Object tag = (view == null) ? null : view.getTag();
        ViewHolder holder;

        // A null view, or a recycled view whose tag is not a ViewHolder, is replaced by a freshly
        // inflated row, so the cast below never sees a foreign tag.
        if (!(tag instanceof ViewHolder)) {
            view = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) tag;
        }

        Ticket2 creditInfo = getItem(position);
        Product creditProduct = creditInfos.get(position);

        holder.leftText.setText(creditInfo.getTitle());
        holder.rightText.setText(creditInfo.getValue());

        CharSequence description = creditInfo.getDescription();
        // A null product or one hidden from the product list cannot be bought from the list. The
        // timetable hint replaces the generic one only when the product exists and is purchasable
        // via timetable.
        if (creditProduct == null || !creditProduct.isVisibleInProductlist()) {
            int descriptionResId = R.string.rentero_credit_notpurchasable_hint;

            if (creditProduct != null && creditProduct.isPurchasableViaTimetable()) {
                descriptionResId = R.string.rentero_credit_notpurchasable_timetable_hint;
            }

            description = getContext().getText(descriptionResId);

            // The first three characters "(i)" are a placeholder that the ImageSpan below covers
            // with the badge, leaving the space as a gap before the text.
            SpannableString infoDescription = new SpannableString("(i) " + description);

            Drawable infoBadgeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.rentero_ic_badge_info);
            int textBadgeSize = getContext().getResources().getDimensionPixelSize(R.dimen.rentero_text_badge_size);
            // ImageSpan sizes the image from the drawable's bounds, so they are set to a square of
            // the badge dimension to match the text.
            infoBadgeDrawable.setBounds(0, 0, textBadgeSize, textBadgeSize);
            ImageSpan infoBadgeImageSpan = new ImageSpan(infoBadgeDrawable);
            infoDescription.setSpan(infoBadgeImageSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            description = infoDescription;
        }

        // An empty description hides the view entirely; the text is also cleared so a recycled row
        // keeps no stale description.
        if (StringUtils.isNotEmpty(description)) {
            holder.descriptionText.setText(description);
            holder.descriptionText.setVisibility(View.VISIBLE);

        } else {
            holder.descriptionText.setText("");
            holder.descriptionText.setVisibility(View.GONE);
        }


        return view;
    }

    private final class ViewHolder {
        TextView leftText;
        TextView rightText;
        TextView descriptionText;
        public ViewHolder(View view) {
            this.leftText = (TextView) view.findViewById(R.id.tv_left);
            this.rightText = (TextView) view.findViewById(R.id.tv_right);
            this.descriptionText = (TextView) view.findViewById(R.id.tv_description);
        }
    }
}
