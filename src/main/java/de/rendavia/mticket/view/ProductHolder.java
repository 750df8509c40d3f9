package de.rendavia.mticket.view;

import de.rendavia.mticket.model.purchase.Attendee;

/**
 * A field that holds the form of another product.
 */
public interface ProductHolder {

    int getProductId();

    void addAttendee(Attendee attendee);
}
