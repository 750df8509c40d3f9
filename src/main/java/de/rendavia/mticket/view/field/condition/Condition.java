/*
 * Base of the show conditions: it keeps the field it belongs to, and each subclass decides in
 * isMet from that field or its form.
 */
package de.rendavia.mticket.view.field.condition;

import de.rendavia.mticket.view.field.FieldView;

/**
 * When a field is shown (see ViewTypeDeserializer).
 */
public abstract class Condition {

    private final FieldView view;

    protected Condition(FieldView view) {
        this.view = view;
    }

    public final FieldView getView() {
        return view;
    }

    public abstract boolean isMet();
}
