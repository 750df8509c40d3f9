package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;

/**
 * The fare zone (price level) of a ticket, one of the element's options.
 */
public class ZoneChoiceField extends ChoiceField {

    public ZoneChoiceField(FieldItemView item) {
        super(item);
    }
}
