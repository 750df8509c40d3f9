/*
 * Fallback factory that builds a NoInputField for the screen whatever block element is passed in;
 * the element is never read.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.NoInputField;

public final class DefaultViewTypeFactory extends ViewTypeFactory {

    public DefaultViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public final FieldView createViewType(BlockElement model) {
        return new NoInputField(getScreen());
    }
}
