/*
 * An ImageView for a ticket header's logo that keeps the picture's proportions and aligns it to
 * its start edge. The element and the drawable are set separately.
 */
package de.rendavia.mticket.view.indicator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import de.rendavia.mticket.model.ticket.ImageTicketElement;

/**
 * The logo of a ticket header.
 */
public class LogoView extends ImageView {

    private ImageTicketElement element;

    public LogoView(Context context) {
        super(context);
        // FIT_START together with adjustViewBounds lets the view's bounds follow the scaled
        // picture instead of leaving empty space around it.
        setScaleType(ScaleType.FIT_START);
        setAdjustViewBounds(true);
    }

    public void setElement(ImageTicketElement element) {
        this.element = element;
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
