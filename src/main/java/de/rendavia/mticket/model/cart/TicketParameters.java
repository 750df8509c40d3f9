package de.rendavia.mticket.model.cart;

/**
 * The parameters a ticket was bought with: the product and the values of its form.
 */
public class TicketParameters {

    private int product_id;

    public int getProductId() {
        return product_id;
    }
}
