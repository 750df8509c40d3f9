package de.rendavia.mticket.model.cart;

/**
 * A product a voucher can be redeemed for.
 */
public class CartVoucherProduct {

    private int product_id;

    public int getProductId() {
        return product_id;
    }
}
