/*
 * Wraps a single-line edit text in a layout and reports to one listener: every change after it is
 * applied, and the text entered with the keyboard's action key when the subclass accepts its
 * length. Subclasses decide the length rule through isLengthValid. When a window is set, the soft
 * keyboard is asked to show whenever the text gains focus.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An edit text that tells its listener of each change, and of the input entered with the
 * keyboard's action key once its length is valid.
 */
public abstract class ValidatingEditText extends LinearLayout {

    public interface TextListener {
        void onTextEntered(String text);

        void onTextChanged(String text);
    }

    private final EditText editText;
    private TextListener listener;
    private Window window;

    public ValidatingEditText(Context context) {
        super(context);
        editText = new EditText(context);
        editText.setSingleLine();
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The whole text is reported after each edit, so the listener sees the final string
            // rather than the changed range; with no listener set, changes go unreported.
            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL, which arrives when the action comes from the enter key rather than an
                // editor action, is ignored, and text of an invalid length is not reported.
                // Returning false leaves the action to its default handling, such as closing the
                // keyboard.
                if (listener != null && actionId != EditorInfo.IME_NULL && isLengthValid(editText.getText())) {
                    listener.onTextEntered(editText.getText().toString());
                }
                return false;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus matters; losing it leaves the keyboard mode as it is, and
                // without a window nothing is requested.
                if (hasFocus && window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        });
    }

    protected abstract boolean isLengthValid(CharSequence text);

    public final EditText getEditText() {
        return editText;
    }

    public final void setInputType(int type) {
        editText.setInputType(type);
    }

    public final void setHint(String hint) {
        editText.setHint(hint);
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        // editText is null until the constructor body assigns it, so a call that arrives earlier
        // only sets the layout's own gravity.
        if (editText != null) {
            editText.setGravity(gravity);
        }
    }

    /** The window whose keyboard shows when the text gets the focus. */
    public final void setWindow(Window window) {
        this.window = window;
    }

    public final void setTextListener(TextListener listener) {
        this.listener = listener;
    }

    public final Editable getInputText() {
        return editText.getText();
    }

    public final void setInputText(String text) {
        editText.setText(text);
    }

    /** Puts the cursor at the end of the text. */
    public void reset() {
        // Focus comes first so the selection applies to the field being edited; the text's length
        // as index puts the cursor after the last character, at 0 for empty text.
        editText.requestFocus();
        editText.setSelection(editText.length());
    }
}
