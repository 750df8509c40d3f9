package de.rendavia.mticket.model.cart;

/**
 * Asks the shop to price the cart.
 */
public class CartPriceRequest {

    private CartPriceData cart = new CartPriceData();

    public CartPriceData getCart() {
        return cart;
    }
}
