/*
 * Concrete header built on the rentero_ticket_header layout. Each updateViews builds fresh header
 * content and fills the background, left, top, bottom and right areas in that order, with views
 * stretched to fill their area. An element that yields no view leaves its area empty:
 * setFillParentLayout skips it and addToArea logs it.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import de.rendavia.mticket.model.ticket.HeaderContent;
import de.rentero.mobile.android.R;

public class TicketHeaderViewEos extends TicketHeaderView {
    private static final String logTag = TicketHeaderViewEos.class.getSimpleName();

    public TicketHeaderViewEos(final Context context) {
        super(context);
    }

    public TicketHeaderViewEos(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    final int getLayoutResId() {
        return R.layout.rentero_ticket_header;
    }

    @Override
    final void updateViews() {
        final HeaderContent headerContent = getHeaderContent();

        View areaContentView = createView(headerContent.getBackground());
        setFillParentLayout(areaContentView);
        addToArea(R.id.rentero_ticket_header_background, areaContentView);

        areaContentView = createView(headerContent.getLeft());
        setFillParentLayout(areaContentView);
        addToArea(R.id.rentero_ticket_header_left, areaContentView);

        areaContentView = createView(headerContent.getTop());
        setFillParentLayout(areaContentView);
        addToArea(R.id.rentero_ticket_header_top, areaContentView);

        areaContentView = createView(headerContent.getBottom());
        setFillParentLayout(areaContentView);
        addToArea(R.id.rentero_ticket_header_bottom, areaContentView);

        areaContentView = createView(headerContent.getRight());
        setFillParentLayout(areaContentView);
        addToArea(R.id.rentero_ticket_header_right, areaContentView);
    }

    /**
     * Stretches the view to match its area in both directions; a null view is skipped.
     */
    private static void setFillParentLayout(final View view) {
        if (view != null) {
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
    }

}
