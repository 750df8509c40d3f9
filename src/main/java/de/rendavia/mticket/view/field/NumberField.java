/*
 * A TextField that supplies its own InputEditText, set to input mode 2; storing, showing and
 * writing the value are inherited unchanged.
 */
package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.edittext.InputEditText;

/**
 * A whole number typed in.
 */
public class NumberField extends TextField {

    public NumberField(FieldItemView item) {
        super(item);
    }

    @Override
    public InputEditText createEditText() {
        InputEditText editText = new InputEditText(getContext());
        editText.setInputMode(2);
        return editText;
    }
}
