/*
 * Picks the view for a selection element from its "selection_mode" content entry. "single" gives a
 * SingleChoiceField, "multiple" gives a SubProductField, and any other value is logged and shown
 * as a NoInputField.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.NoInputField;
import de.rendavia.mticket.view.field.SingleChoiceField;
import de.rendavia.mticket.view.field.SubProductField;

public class SelectionViewTypeFactory extends ViewTypeFactory {

    private final static String TAG = SelectionViewTypeFactory.class.getSimpleName();

    public SelectionViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public final FieldView createViewType(BlockElement model) {

        String selectionMode = model.getContent().get("selection_mode").getAsString();
        FieldView result;

        if ("single".equals(selectionMode)) {
            result = new SingleChoiceField(getScreen());
        } else if ("multiple".equals(selectionMode)) {
            result = new SubProductField(getScreen());
        } else {
            // Example: a mode of "none" reaches this branch, is logged with its value, and yields
            // a NoInputField.
            LogCat.e(TAG, "createViewType: invalid view type: " + selectionMode);
            result = new NoInputField(getScreen());
        }

        return result;
    }
}
