/*
 * Builds the rows of a product list shown in an app widget collection. onDataSetChanged reloads
 * every item from AppWidgetItemPeer into mData, and getCount and getViewAt then read that list by
 * position, so a refresh must have run before either is called. Each row starts from the base
 * factory's views and fills a title, an optional subtitle, a location line or its spinner, and a
 * price or its spinner. It then attaches a fill-in intent carrying the item's type, object id and
 * data for ProductsAppWidgetProvider to handle the click.
 */
package de.rendavia.mticket.services.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.JsonParseException;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.LocationData;
import de.rendavia.mticket.model.widget.ListItem;
import de.rendavia.mticket.model.widget.WidgetLayout;
import de.rentero.mobile.android.R;

import java.util.List;

public class ProductsRemoteViewsFactory extends BaseRemoteViewsFactory {
    private static final String TAG = ProductsRemoteViewsFactory.class.getSimpleName();
    /**
     * Item source, created once per factory and queried again on every refresh.
     */
    private final AppWidgetItemPeer mDataPeer;
    /**
     * Stays null until the first onDataSetChanged, so getCount and getViewAt depend on that call
     * having happened.
     */
    private List<ListItem> mData;


    public ProductsRemoteViewsFactory(Context context, AppWidgetPeer peer, WidgetLayout layout) {
        super(context, peer, layout);
        mDataPeer = new AppWidgetItemPeer(context);
    }

    @Override
    public void onDataSetChanged() {
        super.onDataSetChanged();
        BackendManager.getInstance();
        Backend.getCurrent();
        // Replaces the whole list on each refresh rather than merging with the previous one.
        mData = mDataPeer.queryAll(null, true, null);

    }

    @Override
    public int getCount() {
        // One row per item, with no extra header or hint rows.
        return mData.size();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public RemoteViews getViewAt(int position) {
        // Every view touched below is set in both branches of each check, so a reused row keeps no
        // visibility or text from a previous item.
        RemoteViews views = super.getViewAt(position);

        ListItem item = mData.get(position);
        views.setTextViewText(R.id.tv_title, item.getTitle());

        if (item.getSubtitle() != null) {
            SpannableString desc = new SpannableString(item.getSubtitle());
            // Both spans cover the whole text: the shared SPAN_DESC and this instance's
            // mSpanTextDesc.
            desc.setSpan(SPAN_DESC, 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            desc.setSpan(mSpanTextDesc, 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            views.setTextViewText(R.id.tv_description, desc);
            views.setViewVisibility(R.id.tv_description, View.VISIBLE);
        }
        else {
            views.setViewVisibility(R.id.tv_description, View.GONE);
        }

        // set location text
        if ((item.getState() & 2) != 0) {
            LocationData location = null;
            try {
                // The location is stored as a JSON string; a parse error is logged and then
                // handled like a missing location.
                location = GsonProvider.getGson().fromJson(item.getLocation(), LocationData.class);
            } catch (JsonParseException e) {
                LogCat.stackTrace(TAG, e);
            }

            if (location != null) {
                SpannableString locationText = new SpannableString(location.getName());
                locationText.setSpan(SPAN_DESC, 0, locationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                locationText.setSpan(mSpanTextDesc, 0, locationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                views.setTextViewText(R.id.tv_location, locationText);
                views.setViewVisibility(R.id.tv_location, View.VISIBLE);
                views.setViewVisibility(R.id.progress_location, View.GONE);
            }
            else {
                // With the location bit set but no parsed location, the spinner stands in for the
                // text.
                views.setViewVisibility(R.id.tv_location, View.GONE);
                views.setViewVisibility(R.id.progress_location, View.VISIBLE);
            }
        }
        else {
            // Without the bit tested by mask 2, neither the location text nor its spinner is
            // shown.
            views.setViewVisibility(R.id.tv_location, View.GONE);
            views.setViewVisibility(R.id.progress_location, View.GONE);
        }

        // status
        String price = item.getPrice();
        if (price != null) {
            views.setTextViewText(R.id.tv_status, price);
            views.setViewVisibility(R.id.tv_status, View.VISIBLE);
            views.setViewVisibility(R.id.progress_status, View.GONE);
        }
        else {
            // The old text is cleared as well as hidden, so a spinner row never carries a stale
            // price.
            views.setTextViewText(R.id.tv_status, null);
            views.setViewVisibility(R.id.tv_status, View.GONE);
            views.setViewVisibility(R.id.progress_status, View.VISIBLE);
        }

        // Product rows always hide the status icon and show the buy button, the reverse of ticket
        // rows.
        views.setViewVisibility(R.id.img_status, View.GONE);
        views.setViewVisibility(R.id.btn_buy, View.VISIBLE);

        // This intent is merged into the widget's click template, and its extras are keyed by
        // ProductsAppWidgetProvider constants.
        Intent fill_in = new Intent();
        fill_in.putExtra(ProductsAppWidgetProvider.EXTRA_ITEM_TYPE, item.getType());
        fill_in.putExtra(ProductsAppWidgetProvider.EXTRA_OBJECT_ID, item.getObjectId());
        fill_in.putExtra(ProductsAppWidgetProvider.EXTRA_DATA, item.getData());
        views.setOnClickFillInIntent(R.id.rentero_widget_listrow, fill_in);

        return views;
    }

}
