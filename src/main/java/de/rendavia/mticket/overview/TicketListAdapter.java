/*
 * Supplies the overview ListView with two kinds of rows: tickets first, then the products widget's
 * items, capped at ten rows in total. loadData queries both lists and notifies the view, and
 * clearData empties them; getItem maps a position into the ticket list and then into the product
 * list after it. getView binds either kind into one shared row layout through a cached view
 * holder. It sets the visibility of every sub-view for each kind so a recycled row keeps nothing
 * of the other kind. Ticket rows get their status text and circle from TicketStatusRenderer,
 * measured against server time.
 */
package de.rendavia.mticket.overview;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParseException;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.LocationData;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.ListItem;
import de.rendavia.mticket.services.widget.AppWidgetItemPeer;
import de.rendavia.mticket.services.widget.BaseRemoteViewsFactory;
import de.rendavia.mticket.services.widget.TicketsRemoteViewsFactory;
import de.rendavia.mticket.ui.util.SpannableHelper;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rentero.mobile.android.R;

import java.util.Collections;
import java.util.List;

public class TicketListAdapter extends BaseAdapter {

    private static final String TAG = TicketListAdapter.class.getSimpleName();

    /**
     * Caps getCount; for example, 7 tickets and 6 products give 10 rows, and the last three
     * products are never shown.
     */
    private static final int ITEMS_MAX = 10;

    private final Context context;
    private final AppWidgetItemPeer itemPeer;
    private final TicketMetaDao productsLoader;
    private final TicketStatusRenderer statusRenderer;

    /**
     * One builder is reused for the description of every ticket row and is reset before each use
     * by SpannableHelper.reset.
     */
    private final SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
    /**
     * A single span instance, resolved from the theme once in the constructor, is set on every
     * description and location text.
     */
    private ForegroundColorSpan descriptionColorSpan;

    /**
     * Empty lists to start with, so getCount and getItem work before loadData has run.
     */
    private List<BaseTicketMeta> ticketMetas = Collections.emptyList();
    private List<ListItem> productItems = Collections.emptyList();

    public TicketListAdapter(Context context) {
        this.context = context;
        this.itemPeer = new AppWidgetItemPeer(context);
        this.productsLoader = new TicketMetaDao(context, DatabaseProvider.getInstance(context));
        this.statusRenderer = new TicketStatusRenderer(context, true);
        final int descriptionColor = UiUtils.getThemeColor(context, R.attr.rentero_text_color_description);
        descriptionColorSpan = new ForegroundColorSpan(descriptionColor);
    }

    /**
     * Does not call notifyDataSetChanged; in the fragment, loadData follows straight away and
     * notifies once both lists are reloaded.
     */
    public void clearData() {
        BackendManager.getInstance();
        Backend.reset();

        ticketMetas = Collections.emptyList();
        productItems = Collections.emptyList();
    }

    /** The tickets valid within 24 hours (as the tickets widget), then the products widget's rows. */
    public void loadData() {
        ticketMetas = TicketsRemoteViewsFactory.queryTickets(context, productsLoader);
        productItems = itemPeer.queryAll(null, true, null);
        notifyDataSetChanged();
    }

    /**
     * The fragment uses this to decide whether to arm its one-minute reload.
     */
    public boolean hasTickets() {
        return !ticketMetas.isEmpty();
    }

    @Override
    public int getCount() {
        // The sum of both lists, limited to ITEMS_MAX.
        return Math.min(ITEMS_MAX, ticketMetas.size() + productItems.size());
    }

    @Override
    public Object getItem(int position) {
        // With 3 tickets, position 2 returns the third ticket and position 3 returns product 0;
        // positions are expected to stay below getCount.
        if (position < ticketMetas.size()) {
            return ticketMetas.get(position);
        } else {
            return productItems.get(position - ticketMetas.size());
        }
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view whose tag is not a TicketRowHolder is inflated anew.
        Object tag = convertView == null ? null : convertView.getTag();
        TicketRowHolder rowHolder;
        if (!(tag instanceof TicketRowHolder)) {
            convertView = LayoutInflater.from(context).inflate(R.layout.rentero_row_widget, parent, false);
            rowHolder = new TicketRowHolder(convertView);
            convertView.setTag(rowHolder);
        } else {
            rowHolder = (TicketRowHolder) tag;
        }

        Object data = getItem(position);
        if (data instanceof BaseTicketMeta) {
            final BaseTicketMeta ticketRow = (BaseTicketMeta) data;
            final TextView titleText = rowHolder.titleText;
            titleText.setText(ticketRow.getTitle());

            // With neither text the description is hidden; otherwise it is the description, a
            // newline, then the validity datetime, and the newline is added only when both exist.
            if (ticketRow.getDescription() == null && ticketRow.getValidDatetimeString() == null) {
                rowHolder.descriptionText.setVisibility(View.GONE);
            } else {
                SpannableStringBuilder sb = SpannableHelper.reset(spannableBuilder);

                // Description, if any
                if (ticketRow.getDescription() == null) {
                    // Do nothing
                } else {
                    sb.append(ticketRow.getDescription());
                }

                // Datetime string, if any
                if (ticketRow.getValidDatetimeString() == null) {
                    // Do nothing
                } else {
                    if (ticketRow.getDescription() != null) {
                        sb.append("\n");
                    }

                    sb.append(ticketRow.getValidDatetimeString());
                }

                // Set spans
                sb.setSpan(BaseRemoteViewsFactory.SPAN_DESC, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Both spans cover the whole text; SPAN_DESC is a static span shared with the
                // widget factory.
                sb.setSpan(descriptionColorSpan, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rowHolder.descriptionText.setText(sb);
                rowHolder.descriptionText.setVisibility(View.VISIBLE);
            }

            ImageView imageView = rowHolder.statusImage;

            // Server time keeps the comparison consistent with the ticket's validity times, all in
            // milliseconds.
            long now = AppSyncHelper.getServerTimeMillis(context);
            // A ticket that is not valid yet shows the time until it begins, formatted with
            // showValidity false, and the future-ticket icon.
            if (ticketRow.getValidityBegin() > now) {
                long inFuture = ticketRow.getValidityBegin() - now;
                rowHolder.statusText.setText(statusRenderer.formatRemaining(inFuture, false));
                imageView.setImageResource(R.drawable.rentero_ic_future_ticket);
            } else {
                long leftToLive = ticketRow.getValidityEnd() - now;
                // This is the elapsed share of the validity period. For example, begin 0, end 60
                // min and now 45 min give left 15 min and fill 1 - 15/60 = 0.75, the medium color;
                // past the end, left is negative and fill exceeds 1, which gives the expired color
                // and the invalid text.
                float fillPercent = 1f - (leftToLive / (float) (ticketRow.getValidityEnd() - ticketRow.getValidityBegin()));

                rowHolder.statusText.setText(statusRenderer.formatRemaining(leftToLive, true));
                imageView.setImageBitmap(statusRenderer.createProgressIcon(fillPercent));
            }
            // Ticket rows always show the status image and text and hide the buy button and the
            // location views, undoing whatever a recycled product row set.
            rowHolder.statusImage.setVisibility(View.VISIBLE);
            rowHolder.buyButton.setVisibility(View.GONE);
            rowHolder.statusText.setVisibility(View.VISIBLE);
            rowHolder.statusProgress.setVisibility(View.GONE);
            rowHolder.locationText.setVisibility(View.GONE);
            rowHolder.locationProgress.setVisibility(View.GONE);
        } else if (data instanceof ListItem) {
            final ListItem item = (ListItem) data;
            rowHolder.titleText.setText(item.getTitle());
            // The subtitle is optional; without it the description line is hidden.
            if (item.getSubtitle() != null) {
                SpannableString ss = new SpannableString(item.getSubtitle());
                ss.setSpan(BaseRemoteViewsFactory.SPAN_DESC, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(descriptionColorSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rowHolder.descriptionText.setText(ss);
                rowHolder.descriptionText.setVisibility(View.VISIBLE);
            } else {
                rowHolder.descriptionText.setVisibility(View.GONE);
            }

            // State flag 2: item carries location data
            if ((item.getState() & 2) != 0) {
                LocationData locationData;
                try {
                    // Parsed on every bind. A parse failure is logged and treated like a null
                    // result: the location text is hidden and its progress indicator is shown
                    // instead.
                    locationData = GsonProvider.getGson().fromJson(item.getLocation(), LocationData.class);
                } catch (JsonParseException ex) {
                    LogCat.stackTrace(TAG, ex);
                    locationData = null;
                }
                if (locationData != null) {
                    SpannableString ss = new SpannableString(locationData.getName());
                    ss.setSpan(BaseRemoteViewsFactory.SPAN_DESC, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(descriptionColorSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rowHolder.locationText.setText(ss);
                    rowHolder.locationText.setVisibility(View.VISIBLE);
                    rowHolder.locationProgress.setVisibility(View.GONE);
                } else {
                    rowHolder.locationText.setVisibility(View.GONE);
                    rowHolder.locationProgress.setVisibility(View.VISIBLE);
                }
            } else {
                rowHolder.locationProgress.setVisibility(View.GONE);
                rowHolder.locationText.setVisibility(View.GONE);
            }

            final String price = item.getPrice();
            // A missing price shows the status progress indicator in place of the text.
            if (price != null) {
                rowHolder.statusText.setText(price);
                rowHolder.statusText.setVisibility(View.VISIBLE);
                rowHolder.statusProgress.setVisibility(View.GONE);
            } else {
                // Clearing the text keeps a recycled ticket row's status from showing through.
                rowHolder.statusText.setText(null);
                rowHolder.statusText.setVisibility(View.GONE);
                rowHolder.statusProgress.setVisibility(View.VISIBLE);
            }
            // Product rows always hide the status image and show the buy button.
            rowHolder.statusImage.setVisibility(View.GONE);
            rowHolder.buyButton.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches the sub-view lookups of one row and is stored as that row's tag.
     */
    private final class TicketRowHolder {

        private final View locationProgress;

        private final TextView locationText;
        private final TextView titleText;
        private final TextView descriptionText;

        private final TextView statusText;
        private final View statusProgress;
        private final ImageView statusImage;

        private final View buyButton;

        public TicketRowHolder(View view) {
            this.locationProgress = view.findViewById(R.id.progress_location);
            this.locationText = (TextView) view.findViewById(R.id.tv_location);
            this.titleText = (TextView) view.findViewById(R.id.tv_title);
            this.descriptionText = (TextView) view.findViewById(R.id.tv_description);
            this.statusText = (TextView) view.findViewById(R.id.tv_status);
            this.statusProgress = view.findViewById(R.id.progress_status);
            this.statusImage = (ImageView) view.findViewById(R.id.img_status);
            this.buyButton = view.findViewById(R.id.btn_buy);
        }
    }
}
