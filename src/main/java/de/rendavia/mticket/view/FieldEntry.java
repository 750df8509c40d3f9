package de.rendavia.mticket.view;

import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.view.field.FieldView;

/**
 * A field and an item that concerns it: a failed rule or what the shop reported.
 */
public class FieldEntry {

    private final FieldView field;
    private final BuyItem item;

    public FieldEntry(FieldView field, BuyItem item) {
        this.field = field;
        this.item = item;
    }

    public FieldView getField() {
        return field;
    }

    public BuyItem getItem() {
        return item;
    }
}
