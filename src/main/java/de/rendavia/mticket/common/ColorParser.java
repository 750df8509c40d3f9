package de.rendavia.mticket.common;

import android.content.Context;
import android.graphics.Color;

/**
 * Colours and sizes of ticket templates: "#rrggbb" / "#aarrggbb" strings and dp values.
 */
public final class ColorParser {

    private ColorParser() {
    }

    /** The colour, or transparent for a missing or unreadable one. */
    public static int parseColor(String color) {
        if (color == null) {
            return Color.TRANSPARENT;
        }
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
