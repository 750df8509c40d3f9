package de.rendavia.mticket.model.payment;

/**
 * The answer of a provider form (its query string) for a payment method.
 */
public class PaymentQuery {

    private final String id;
    private final String query;

    public PaymentQuery(String id, String query) {
        this.id = id;
        this.query = query;
    }
}
