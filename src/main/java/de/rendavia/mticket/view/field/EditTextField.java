/*
 * A text field whose content is an InputEditText with input mode 2; createContent delegates to
 * createEditText, so each call returns a newly built editor of the same kind.
 */
package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.edittext.InputEditText;

public final class EditTextField extends DefaultTextField {

    public EditTextField(FieldItemView field) {
        super(field);
    }

    @Override
    public final InputField.Content createContent() {
        return createEditText();
    }

    @Override
    public final InputEditText createEditText() {
        InputEditText editText = new InputEditText(getContext());
        editText.setInputMode(2);
        return editText;
    }

}
