/*
 * Factory that builds a VoucherRemovalField for the screen whatever block element it is given,
 * because the element argument is never read.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.FieldView;
import de.rendavia.mticket.view.field.VoucherRemovalField;

public final class BlankViewTypeFactory extends ViewTypeFactory {

    public BlankViewTypeFactory(FieldItemView screen) {
        super(screen);
    }

    @Override
    public final FieldView createViewType(BlockElement element) {
        return new VoucherRemovalField(getScreen());
    }
}
