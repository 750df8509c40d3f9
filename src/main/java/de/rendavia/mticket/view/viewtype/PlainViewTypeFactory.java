/*
 * Factory that builds a RebuyField for the screen whatever element is passed in. The block element
 * is never read, so every element routed here gets the same field class.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.RebuyField;

public final class PlainViewTypeFactory extends ViewTypeFactory {

    public PlainViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public final FieldView createViewType(BlockElement model) {
        return new RebuyField(getScreen());
    }
}
