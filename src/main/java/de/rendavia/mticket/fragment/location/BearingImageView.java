package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An arrow pointing in a direction (bearing in radians, 0: up).
 */
public class BearingImageView extends ImageView {

    public BearingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBearing(float bearing) {
        setRotation((float) Math.toDegrees(bearing));
    }
}
