/*
 * Provides one input cell whose keyboard type, character filtering and length rule follow the
 * limits and mode given to configure; until configure runs it uses ALPHANUMERIC and limits of
 * zero.
 */
package de.rendavia.mticket.view.edittext.segmented;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;

import de.rendavia.mticket.view.edittext.ValidatingEditText;
import de.rentero.mobile.android.R;

/**
 * A single input cell of a {@link SegmentedInputView}.
 */
public final class SegmentCell extends ValidatingEditText {
    private int minLength = 0;
    private int maxLength = 0;
    private InputMode inputMode = InputMode.ALPHANUMERIC;

    public SegmentCell(Context context) {
        super(context);
    }

    /**
     * Sets the keyboard for the parsed mode and replaces the inner edit text's filters;
     * ALPHANUMERIC leaves the current input type as it is.
     */
    public final void configure(int minLength, int maxLength, String inputMode) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.inputMode = InputMode.parse(inputMode);

        switch (this.inputMode) {
            case NUMERIC:
                setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case LETTERS:
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                break;
            case ALPHANUMERIC:
            default:
                break;
        }

        // The type filter runs first, then the length filter, which blocks insertions once the
        // text holds maxLength characters unless maxLength is 0.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new CharTypeFilter(this.inputMode);
        filters[1] = new MaxLengthFilter(this.maxLength);
        getEditText().setFilters(filters);
    }

    public final void showOptionalHint() {
        setHint(getContext().getString(R.string.optional_value));
    }

    @Override
    protected final boolean isLengthValid(CharSequence text) {
        // Both bounds are inclusive: with minLength 2 and maxLength 4, "AB" and "ABCD" pass while
        // "A" and "ABCDE" fail.
        return text.length() <= maxLength && text.length() >= minLength;
    }

    public enum InputMode {
        LETTERS,
        NUMERIC,
        ALPHANUMERIC;

        public static InputMode parse(String value) {
            InputMode result;
            try {
                // Matching ignores case, so "numeric" gives NUMERIC; a null or unknown value
                // throws here and falls back to ALPHANUMERIC.
                result = InputMode.valueOf(value.toUpperCase());
            } catch (Exception ex) {
                result = InputMode.ALPHANUMERIC;
            }
            return result;
        }
    }
}
