/*
 * Builds the view for an origin element: a SelectionField when the element is present and named
 * "origin", otherwise a logged error and a NoInputField.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.NoInputField;
import de.rendavia.mticket.view.field.SelectionField;

public class OriginViewTypeFactory extends ViewTypeFactory {

    private final static String TAG = OriginViewTypeFactory.class.getSimpleName();

    public OriginViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public final FieldView createViewType(BlockElement model) {

        // Guards against a screen with no element; the model here is what screen.getElement()
        // returned in the base constructor.
        if (model == null) {
            LogCat.e(TAG, "createViewType model = null");
            return new NoInputField(getScreen());
        }

        // Any name other than "origin" is logged with its value and rejected.
        if (!"origin".equals(model.getName())) {
            LogCat.e(TAG, "createViewType unkown name \"" + model.getName() + "\" for type \"origin\"");
            return new NoInputField(getScreen());
        }

        return new SelectionField(getScreen());
    }
}
