package de.rendavia.mticket.model.payment;

/**
 * A payment method of the customer.
 */
public class Payment {

    private String id;

    public String getId() {
        return id;
    }
}
