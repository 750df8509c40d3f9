/*
 * Draws the circular progress icon and builds the remaining-time text for ticket rows. Colors come
 * from the theme once in the constructor. The icon size in pixels comes from a dimension that the
 * large flag selects, and setLarge re-reads it only when the flag changes. createProgressIcon
 * draws in a 100 by 100 coordinate space scaled to that size, reusing one Paint and one RectF
 * whose settings each call overwrites.
 */
package de.rendavia.mticket.overview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.DateUtils;

import de.rendavia.mticket.ui.util.UiUtils;
import de.rentero.mobile.android.R;

/**
 * Renders the ticket status circle.
 */
public final class TicketStatusRenderer {

    private final Context context;

    private final RectF arcBounds = new RectF();
    private final Paint paint;

    private int colorStart;
    private int colorMedium;
    private int colorEnd;
    private int colorExpired;

    /**
     * Width and height of the icon in pixels, set by updateSize.
     */
    private int size;

    private boolean large = true;

    public TicketStatusRenderer(Context context, boolean large) {
        this.context = context;
        this.colorStart = UiUtils.getThemeColor(context, R.attr.rentero_color_ticketstatus_start);
        this.colorMedium = UiUtils.getThemeColor(context, R.attr.rentero_color_ticketstatus_medium);
        this.colorEnd = UiUtils.getThemeColor(context, R.attr.rentero_color_ticketstatus_end);
        this.colorExpired = UiUtils.getThemeColor(context, R.attr.rentero_color_ticketstatus_expired);

        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        this.large = large;
        updateSize();
    }

    public final void setLarge(boolean large) {
        if (large != this.large) {
            this.large = large;
            updateSize();
        }
    }

    private void updateSize() {
        final int sizeKey = large ? R.dimen.rentero_widget_circle_size_large : R.dimen.rentero_widget_circle_size_medium;
        size = context.getResources().getDimensionPixelSize(sizeKey);
    }

    public final Bitmap createProgressIcon(float fillPercent) {
        final int size = this.size;
        final RectF arcBounds = this.arcBounds;
        final Paint paint = this.paint;
        // A new bitmap is created on every call and handed to the caller.
        final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Maps 0 to 100 onto 0 to size; for example, a size of 48 px gives a factor of 0.48, so
        // the outline at 5 to 95 lands at 2.4 to 45.6 px.
        canvas.scale(size / 100f, size / 100f);

        // Background / outline of the status circle
        paint.setColor(Color.BLACK);
        arcBounds.set(5, 5, 95, 95);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        // A full 360-degree ring stroked at 2.5 units forms the outline behind the fill.
        canvas.drawArc(arcBounds, 0, 360, false, paint);

        // Filled arc w/ color from green to red
        if (fillPercent >= 1) {
            // Expired
            paint.setColor(colorExpired);
        } else if (fillPercent >= 0.90f) {
            // The thresholds are checked from the top down: 1 or more gives expired, 0.90 or more
            // gives the end color, 0.75 or more gives the medium color, and anything lower gives
            // the start color. For example, 0.8 gives medium.
            paint.setColor(colorEnd);
        } else if (fillPercent >= 0.75f) {
            paint.setColor(colorMedium);
        } else {
            paint.setColor(colorStart);
        }
        arcBounds.set(10, 10, 90, 90);
        paint.setStyle(Paint.Style.FILL);
        // The fill starts at -90 degrees (twelve o'clock) and sweeps clockwise with the center
        // included, giving a pie wedge; 0.25 sweeps 90 degrees, to three o'clock.
        canvas.drawArc(arcBounds, -90, fillPercent * 360, true, paint);

        return result;
    }

    /**
     * showValidity true formats remaining validity; false formats the time until validity begins. Two
     * days or more shows whole days, two hours or more shows hours, anything less shows minutes.
     */
    public final CharSequence formatRemaining(long leftToLiveMs, boolean showValidity) {
        final Context context = this.context;

        /*
         * Format the time. Short times under a minute are displayed as a minute.
         */
        String string = null;
        if (showValidity) {
            if (leftToLiveMs >= DateUtils.DAY_IN_MILLIS * 2) {
                // Rounds to the nearest whole day, so 2.6 days shows 3.
                int days = Math.round(leftToLiveMs / (float) DateUtils.DAY_IN_MILLIS);
                string = context.getString(R.string.rentero_duration_d, Long.toString(days));
            } else if (leftToLiveMs >= DateUtils.HOUR_IN_MILLIS * 2) {
                // Times between two hours and two days use hours, so 47.6 hours shows 48 hours
                // rather than 2 days.
                int hours = Math.round(leftToLiveMs / (float) DateUtils.HOUR_IN_MILLIS);
                string = context.getString(R.string.rentero_duration_h, Long.toString(hours));
            } else if (leftToLiveMs >= DateUtils.MINUTE_IN_MILLIS / 2) {
                int minutes = Math.round(leftToLiveMs / (float) DateUtils.MINUTE_IN_MILLIS);
                string = context.getString(R.string.rentero_duration_m, Long.toString(minutes));
            } else {
                // A value below 30 s that is still zero or more shows one minute; a negative value
                // means the ticket has expired and shows the invalid text.
                if (leftToLiveMs >= 0) {
                    string = context.getString(R.string.rentero_duration_m, Long.toString(1L));
                } else {
                    string = context.getString(R.string.rentero_invalid);
                }
            }
        } else {
            if (leftToLiveMs >= DateUtils.DAY_IN_MILLIS * 2) {
                int days = Math.round(leftToLiveMs / (float) DateUtils.DAY_IN_MILLIS);
                string = context.getString(R.string.rentero_valid_in_d, Long.toString(days));
            } else if (leftToLiveMs >= DateUtils.HOUR_IN_MILLIS * 2) {
                int hours = Math.round(leftToLiveMs / (float) DateUtils.HOUR_IN_MILLIS);
                string = context.getString(R.string.rentero_valid_in_h, Long.toString(hours));
            } else {
                int minutes = Math.round(leftToLiveMs / (float) DateUtils.MINUTE_IN_MILLIS);
                // Values under 30 s round to 0, and these are raised to 1 so the text never says
                // valid in 0 minutes.
                minutes = minutes == 0 ? 1 : minutes;
                string = context.getString(R.string.rentero_valid_in_m, Long.toString(minutes));
            }
        }

        // Every branch assigns a string, so the result is never null.
        return string;
    }
}
