/*
 * An ImageView that starts its drawable's animation as soon as it is built and stops it in
 * release. A drawable that is not Animatable is only shown.
 */
package de.rendavia.mticket.view.indicator;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import de.rendavia.mticket.view.Releasable;

/**
 * An animated picture of a ticket header: it runs while shown, until released.
 */
public class AnimatedView extends ImageView implements Releasable {

    public AnimatedView(Context context, Drawable drawable) {
        super(context);
        setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    @Override
    public void release() {
        // Reads the drawable at release time, so a drawable set later through setImageDrawable is
        // the one checked and stopped.
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }
}
