/*
 * Restricts what may be typed into a segment cell by input mode: an insertion containing any
 * non-digit (NUMERIC) or non-letter (LETTERS) character is dropped, while any other mode accepts
 * all input.
 */
package de.rendavia.mticket.view.edittext.segmented;

import android.text.InputFilter;
import android.text.Spanned;

public final class CharTypeFilter implements InputFilter {
    private SegmentCell.InputMode mode;

    public CharTypeFilter(SegmentCell.InputMode mode) {
        this.mode = mode;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        switch (mode) {
            case NUMERIC:
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        // Returning an empty string discards the whole inserted range, so pasting
                        // "12a" adds nothing rather than "12"; returning null keeps the input as
                        // typed.
                        return "";
                    }
                }
                return null;
            case LETTERS:
                for (int i = start; i < end; i++) {
                    if (!Character.isLetter(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            default:
                return null;
        }
    }
}
