package de.rendavia.mticket.model.cart;

import java.util.ArrayList;
import java.util.List;

/**
 * A voucher code in the cart; the shop marks it valid when it accepts it.
 */
public class CartVoucher {

    private final String code;
    private boolean valid;
    private List<CartVoucherProduct> products;

    public CartVoucher(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isValid() {
        return valid;
    }

    /** The products the shop offers for the voucher. */
    public List<CartVoucherProduct> getProducts() {
        return products != null ? products : new ArrayList<CartVoucherProduct>();
    }
}
