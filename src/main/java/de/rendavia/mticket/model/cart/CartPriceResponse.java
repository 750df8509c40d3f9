package de.rendavia.mticket.model.cart;

/**
 * The priced cart.
 */
public class CartPriceResponse {

    private CartPriceData cart;

    public CartPriceData getCart() {
        return cart;
    }
}
