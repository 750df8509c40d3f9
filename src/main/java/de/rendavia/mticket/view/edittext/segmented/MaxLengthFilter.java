package de.rendavia.mticket.view.edittext.segmented;

import android.text.InputFilter;
import android.text.Spanned;

public final class MaxLengthFilter implements InputFilter {
    private int maxLength;

    /**
     * Initialize the Max Input Filter
     *
     * @param maxLength Max length to allow
     */
    public MaxLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Only the length before the edit is checked. With a limit of 4 and text "abc", pasting "xyz"
     * is accepted and gives 6 characters.
     */
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // reject further input once the text has reached the maximum length (0 means unlimited)
        if (maxLength != 0 && dest.length() >= maxLength) {
            return "";
        }
        return null;
    }
}
