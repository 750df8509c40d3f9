/*
 * The listener a FieldView keeps through setListener; onChange receives a ChangeEvent.
 */
package de.rendavia.mticket.view.field;

import de.rendavia.mticket.view.ChangeEvent;

public interface ProductChangeListener {

    void onChange(ChangeEvent event);
}
