/*
 * A text field edited in a dialog: each time the dialog is built a fresh edit text is made, filled
 * with the stored value and set as the dialog's view.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;

import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.edittext.InputEditText;

/**
 * A field typed into an edit text in its dialog.
 */
public abstract class DefaultTextField extends InputField {

    private InputField.Content content;

    public DefaultTextField(FieldItemView item) {
        super(item, (byte) 0);
    }

    public InputField.Content createContent() {
        return createEditText();
    }

    /** Input mode 0: text. */
    public InputEditText createEditText() {
        InputEditText editText = new InputEditText(getContext());
        editText.setInputMode(0);
        return editText;
    }

    @Override
    public AlertDialog.Builder configureBuilder(AlertDialog.Builder builder) {
        content = createContent();
        content.setValue(getStoredValue());
        builder.setView(content.getView());
        return super.configureBuilder(builder);
    }

    @Override
    public void refresh() {
        // Before any dialog has been built there is no content to refresh.
        if (content != null) {
            content.setValue(getStoredValue());
        }
    }

    @Override
    public String getText() {
        // Once a dialog has been built the typed text wins; until then the stored value is the
        // text.
        return content == null ? getStoredValue() : content.getValue();
    }
}
