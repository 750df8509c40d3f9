/*
 * Picks the field view for a customer-credit element from the "type" entry of its JSON content.
 * "customer_credit" yields a ValueField, and any other value yields a NoInputField.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.NoInputField;
import de.rendavia.mticket.view.field.ValueField;

public class CustomerCreditViewTypeFactory extends ViewTypeFactory {

    private static final String TAG = CustomerCreditViewTypeFactory.class.getSimpleName();

    public CustomerCreditViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public final FieldView createViewType(BlockElement model) {

        // The empty default means a missing key, after being logged, matches no branch and ends in
        // NoInputField.
        String type = "";

        if (model.getContent().has("type")) {
            type = model.getContent().get("type").getAsString();
        } else {
            // TAG is static, so it is already set even though this code runs from inside the
            // superclass constructor.
            LogCat.e(TAG, "Content does not contain required key \"type\"");
        }

        FieldView result;

        if ("customer_credit".equals(type)) {
            result = new ValueField(getScreen());
        } else {
            result = new NoInputField(getScreen());
        }

        return result;
    }
}
