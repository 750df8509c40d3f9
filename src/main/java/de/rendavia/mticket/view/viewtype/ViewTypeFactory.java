/*
 * Base class of the field-view factories: each instance builds its view once in the constructor
 * from the screen's element and keeps it for getViewType.
 */
package de.rendavia.mticket.view.viewtype;

import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.field.FieldView;

public abstract class ViewTypeFactory {

    private FieldItemView screen;
    private final FieldView viewType;

    ViewTypeFactory(FieldItemView screen) {
        this.screen = screen;
        // The subclass override runs before any subclass constructor body or instance initializer,
        // so an override can rely only on screen, set just above, and on static fields.
        viewType = createViewType(screen.getElement());
    }

    public abstract FieldView createViewType(BlockElement model);

    public final FieldItemView getScreen() {
        return screen;
    }

    public final FieldView getViewType() {
        return viewType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
