/*
 * Holds what both row factories share. It keeps the widget's layout, rereads it from AppWidgetPeer
 * on each data change to derive the size mode, and returns a fresh copy of the common row layout
 * from getViewAt.
 */
package de.rendavia.mticket.services.widget;

import android.content.Context;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.rendavia.mticket.model.widget.WidgetLayout;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rentero.mobile.android.R;

/**
 * The rows of a widget's list: the common row layout; the size mode (1 small .. large from 3)
 * follows the widget's height.
 */
public abstract class BaseRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /** The smaller text of a row's description lines. */
    public static final RelativeSizeSpan SPAN_DESC = new RelativeSizeSpan(0.85f);

    protected final Context mContext;
    protected final ForegroundColorSpan mSpanTextDesc;
    protected int mSizeMode;
    private final AppWidgetPeer peer;
    private WidgetLayout layout;

    public BaseRemoteViewsFactory(Context context, AppWidgetPeer peer, WidgetLayout layout) {
        mContext = context;
        this.peer = peer;
        this.layout = layout;
        // The description colour is resolved from the theme once, here, at construction.
        mSpanTextDesc = new ForegroundColorSpan(UiUtils.getThemeColor(context, R.attr.rentero_text_color_description));
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onDataSetChanged() {
        WidgetLayout stored = peer.find(layout.getWidgetId());
        // If the row is gone, the last known layout is kept rather than falling back to zero size.
        if (stored != null) {
            layout = stored;
        }
        // Integer division in 70 dp steps, with 30 added first. Height 0 gives 0, which is raised
        // to 1; 110 gives 2; 180 gives 3.
        mSizeMode = Math.max(1, (layout.getHeight() + 30) / 70);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return new RemoteViews(mContext.getPackageName(), R.layout.rentero_row_widget);
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // With hasStableIds false, the row's position serves as its id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
