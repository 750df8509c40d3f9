package de.rendavia.mticket.view.field.condition;

import de.rendavia.mticket.view.field.FieldView;

/**
 * The field is never shown; its value is still written unless the form writes shown fields only.
 */
public final class NeverCondition extends Condition {

    public NeverCondition(FieldView view) {
        super(view);
    }

    @Override
    public boolean isMet() {
        return false;
    }
}
