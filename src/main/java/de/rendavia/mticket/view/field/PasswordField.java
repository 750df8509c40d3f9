/*
 * A TextField with its own InputEditText in input mode 1, whose row never shows the stored text.
 */
package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.edittext.InputEditText;

/**
 * A password: typed in hidden and shown as dots.
 */
public class PasswordField extends TextField {

    public PasswordField(FieldItemView item) {
        super(item);
    }

    @Override
    public InputEditText createEditText() {
        InputEditText editText = new InputEditText(getContext());
        editText.setInputMode(1);
        return editText;
    }

    @Override
    public void setDisplayText(String text) {
        // Null and empty text pass through, so an empty field still looks empty; any other value
        // shows six fixed dots, which also hides its length.
        super.setDisplayText(text == null || text.isEmpty() ? text : "••••••");
    }
}
