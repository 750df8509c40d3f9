package de.rendavia.mticket.ui.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

/**
 * Reused builders of styled row texts.
 */
public final class SpannableHelper {

    /** The style of a row's second line (a description). */
    public static final StyleSpan SECONDARY_STYLE = new StyleSpan(Typeface.ITALIC);

    private SpannableHelper() {
    }

    /** The builder, emptied (a new one for null). */
    public static SpannableStringBuilder reset(SpannableStringBuilder builder) {
        if (builder == null) {
            return new SpannableStringBuilder();
        }
        builder.clear();
        builder.clearSpans();
        return builder;
    }
}
