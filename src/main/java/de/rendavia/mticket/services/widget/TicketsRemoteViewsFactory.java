/*
 * Supplies the rows for the ticket widget. onDataSetChanged loads up to MAX_ITEMS tickets whose
 * validity begins no later than one day past server time, updates the renderer's size, and records
 * whether a login row is needed. When the user is logged out, a login row sits at position 0 and
 * shifts every ticket row down by one, so getCount, getViewTypeCount and getViewAt must stay in
 * step. Each ticket row shows a title, a description and validity text, and a status text and icon
 * worked out from server time against the validity window. Only rows with a template get a fill-in
 * intent for TicketsAppWidgetProvider.onItemClick.
 */
package de.rendavia.mticket.services.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.WidgetLayout;
import de.rendavia.mticket.overview.TicketStatusRenderer;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.ui.util.SpannableHelper;
import de.rentero.mobile.android.R;

import java.util.List;

public class TicketsRemoteViewsFactory extends BaseRemoteViewsFactory {
    public static final int MAX_ITEMS = 10; // max 10 tickets in widget
    private static final String TAG = TicketsRemoteViewsFactory.class.getSimpleName();
    /**
     * Reused for every row; getViewAt resets it and hands out an immutable SpannedString copy,
     * because the next row overwrites the builder.
     */
    private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();
    private List<BaseTicketMeta> mData;
    /**
     * Created on the first refresh; later refreshes only update its large flag.
     */
    private TicketStatusRenderer mVisual;
    private TicketMetaDao mTicketPeer;
    /**
     * True when not logged in; it adds one login row in front of the tickets.
     */
    private boolean mLoginHint;

    public TicketsRemoteViewsFactory(Context context, AppWidgetPeer peer, WidgetLayout layout) {
        super(context, peer, layout);
        mTicketPeer = new TicketMetaDao(mContext, DatabaseProvider.getInstance(mContext));
    }

    @Override
    public void onDataSetChanged() {
        super.onDataSetChanged();
        if (mVisual == null) {
            // The renderer is large when mSizeMode is at least 3.
            mVisual = new TicketStatusRenderer(mContext, mSizeMode >= 3);
        } else {
            mVisual.setLarge(mSizeMode >= 3);
        }

        BackendManager.getInstance();
        Backend.getCurrent();

        mData = queryTickets(mContext, mTicketPeer);
        // Login state is read once per refresh, not once per row.
        mLoginHint = !LoginHelper.isLoggedIn(mContext);
    }

    public static List<BaseTicketMeta> queryTickets(Context context, TicketMetaDao ticketMetaDao) {
        // only show tickets that are valid in less than 24 hours
        long horizon = AppSyncHelper.getServerTimeMillis(context) + DateUtils.DAY_IN_MILLIS;
        // Example: at server time T the bound is T + 86,400,000 ms, so tickets that have already
        // begun also match; the limit is passed as the string "10".
        return ticketMetaDao.queryTickets(TicketMetaDao.TicketMetaColumn.VALIDITY_BEGIN.columnName + " <= " + horizon, null, String.valueOf(MAX_ITEMS), null);
    }

    @Override
    public int getCount() {
        int count = mData.size();
        // Example: 3 tickets while logged out gives 4 rows.
        return mLoginHint ? count + 1 : count;
    }

    @Override
    public int getViewTypeCount() {
        // Adds one view type for the separate login row layout.
        return super.getViewTypeCount() + 1;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public RemoteViews getViewAt(int position) {
        // Maps list positions to data indexes: position 0 becomes -1 for the login row, and
        // position 1 becomes ticket 0.
        if (mLoginHint) position--;

        if (mLoginHint && position == -1) {
            RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.rentero_row_widget_login);
            Intent fill_in = new Intent();
            fill_in.putExtra(TicketsAppWidgetProvider.EXTRA_TYPE, TicketsAppWidgetProvider.ITEMTYPE_LOGIN);
            views.setOnClickFillInIntent(R.id.tv_content, fill_in);
            return views;
        }

        // Uses the shifted index, so the base row matches the ticket.
        RemoteViews views = super.getViewAt(position);

        BaseTicketMeta meta = mData.get(position);
        views.setTextViewText(R.id.tv_title, meta.getTitle());

        // With both parts present the text is the description, a newline, then the validity
        // string; with only one part, there is no newline.
        if (meta.getDescription() != null || meta.getValidDatetimeString() != null) {
            SpannableStringBuilder desc = SpannableHelper.reset(mSpanBuilder);
            if (meta.getDescription() != null) {
                desc.append(meta.getDescription());
            }
            if (meta.getValidDatetimeString() != null) {
                if (meta.getDescription() != null) {
                    desc.append("\n");
                }
                desc.append(meta.getValidDatetimeString());
            }
            desc.setSpan(SPAN_DESC, 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            desc.setSpan(mSpanTextDesc, 0, desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Copied so the reused builder can be reset for the next row.
            views.setTextViewText(R.id.tv_description, new SpannedString(desc));
            views.setViewVisibility(R.id.tv_description, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.tv_description, View.GONE);
        }

        long currentDate = AppSyncHelper.getServerTimeMillis(mContext);
        long validityBegin = meta.getValidityBegin();
        long validityEnd = meta.getValidityEnd();
        if (validityBegin > currentDate) {
            // not yet valid
            long diff = validityBegin - currentDate;
            // Before validity begins, the time until the start is shown with the future-ticket
            // icon.
            views.setTextViewText(R.id.tv_status, mVisual.formatRemaining(diff, false));
            views.setImageViewResource(R.id.img_status, R.drawable.rentero_ic_future_ticket);
        } else {
            // validity has begun
            long diff = validityEnd - currentDate;
            // Example: begin 0, end 100, now 25 gives diff 75 and progress 1 - 0.75 = 0.25; once
            // the end has passed, diff is negative and progress goes above 1.
            float progress = 1.0f - (float) diff / (validityEnd - validityBegin);
            views.setTextViewText(R.id.tv_status, mVisual.formatRemaining(diff, true));
            views.setImageViewBitmap(R.id.img_status, mVisual.createProgressIcon(progress));
        }

        // Ticket rows always show the status icon and hide the buy button, the reverse of product
        // rows.
        views.setViewVisibility(R.id.img_status, View.VISIBLE);
        views.setViewVisibility(R.id.btn_buy, View.GONE);

        if (meta.hasTemplate()) {
            // only tickets with a display template can be opened
            Intent fill_in = new Intent();
            fill_in.putExtra(TicketsAppWidgetProvider.EXTRA_TYPE, TicketsAppWidgetProvider.ITEMTYPE_TICKET);
            // The purchase id is sent as the ticket id, and onItemClick passes it on as the
            // "ticket" extra.
            fill_in.putExtra(TicketsAppWidgetProvider.EXTRA_TICKET_ID, meta.getPurchaseId());
            views.setOnClickFillInIntent(R.id.rentero_widget_listrow, fill_in);
        }

        return views;
    }
}
