/*
 * An edit text that serves as the content of a typed field: it is its own view, its value is its
 * text as a string, and it stays on one line. Its input type follows a mode number.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import de.rendavia.mticket.view.field.InputField;

/**
 * The edit text of a typed field.
 */
public class InputEditText extends EditText implements InputField.Content {

    public InputEditText(Context context) {
        super(context);
        setSingleLine();
    }

    /** 0 text, 1 password, 2 number. */
    public void setInputMode(int mode) {
        // Any mode other than 1 or 2 falls back to plain text, so 0 and unknown modes behave
        // alike.
        switch (mode) {
            case 1:
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case 2:
                setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            default:
                setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public String getValue() {
        return getText().toString();
    }

    @Override
    public void setValue(String value) {
        setText(value);
    }
}
