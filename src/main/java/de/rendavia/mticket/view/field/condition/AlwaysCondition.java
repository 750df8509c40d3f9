/*
 * A condition met in every state, so its field is always shown.
 */
package de.rendavia.mticket.view.field.condition;

import de.rendavia.mticket.view.field.FieldView;

public final class AlwaysCondition extends Condition {

    public AlwaysCondition(FieldView view) {
        super(view);
    }

    @Override
    public boolean isMet() {
        return true;
    }
}
