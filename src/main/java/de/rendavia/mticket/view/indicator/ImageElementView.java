/*
 * An ImageView whose scale type comes from an image source: the scale value "crop" fills and crops
 * the view, and any other value, null included, fits the whole picture centred.
 */
package de.rendavia.mticket.view.indicator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import de.rendavia.mticket.model.ticket.ImageSource;

/**
 * A picture of a ticket header, scaled as its element says.
 */
public class ImageElementView extends ImageView {

    public ImageElementView(Context context) {
        super(context);
    }

    /**
     * Only the scale type is taken from the source. The picture itself arrives through
     * setDrawable.
     */
    public void setElement(ImageSource source) {
        setScaleType("crop".equals(source.getScale()) ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
