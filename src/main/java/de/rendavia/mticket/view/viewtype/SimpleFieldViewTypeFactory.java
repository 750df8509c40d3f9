/*
 * Variant of TypedFieldViewTypeFactory that replaces the whole mapping with a smaller set of
 * fields. Dates use PlainDateSliderField, numbers use EditTextField, and choice never checks the
 * ticket role. A missing "type" key is handled here and gives a NoInputField.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.ChoiceField;
import de.rendavia.mticket.view.field.CheckboxField;
import de.rendavia.mticket.view.field.EditTextField;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.NoInputField;
import de.rendavia.mticket.view.field.PlainDateSliderField;
import de.rendavia.mticket.view.field.TextField;

public final class SimpleFieldViewTypeFactory extends TypedFieldViewTypeFactory {

    public SimpleFieldViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public final FieldView createViewType(BlockElement model) {

        FieldView result;

        // This check comes first, so an element without a "type" key yields NoInputField and the
        // missing key is never read.
        if (model.getContent().has("type")) {
            String type = model.getContent().get("type").getAsString();

            if (type.equals("text")) {
                result = new TextField(getScreen());
            } else if (type.equals("date")) {
                result = new PlainDateSliderField(getScreen());
            } else if (type.equals("choice")) {
                result = new ChoiceField(getScreen());
            } else if (type.equals("number")) {
                result = new EditTextField(getScreen());
            } else if (type.equals("checkbox")) {
                result = new CheckboxField(getScreen());
            } else {
                result = new NoInputField(getScreen());
            }
        } else {
            result = new NoInputField(getScreen());
        }

        return result;
    }
}
