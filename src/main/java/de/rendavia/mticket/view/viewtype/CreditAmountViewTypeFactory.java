/*
 * Chooses the field view for a credit element by its name. Only an element named "credit_amount"
 * gets an editable AmountField, and every other name falls back to NoInputField.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.AmountField;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.NoInputField;

public class CreditAmountViewTypeFactory extends ViewTypeFactory {

    private static final String TAG = CreditAmountViewTypeFactory.class.getSimpleName();

    public CreditAmountViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public final FieldView createViewType(BlockElement model) {

        FieldView result;

        // Calling equals on the constant keeps a null name from throwing; it simply takes the
        // NoInputField branch.
        if ("credit_amount".equals(model.getName())) {
            result = new AmountField(getScreen());
        } else {
            result = new NoInputField(getScreen());
        }

        return result;
    }
}
