package de.rendavia.mticket.model.cart;

/**
 * A voucher code in the cart; the shop marks it valid when it accepts it.
 */
public class CartVoucher {

    private final String code;
    private boolean valid;

    public CartVoucher(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isValid() {
        return valid;
    }
}
