package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.FieldItemView;

/**
 * A plain row (type plain), as on a ticket bought again.
 */
public class RebuyField extends DisplayTextField {

    public RebuyField(FieldItemView item) {
        super(item);
    }
}
