package de.rendavia.mticket.model.cart;

import java.util.ArrayList;
import java.util.List;

/**
 * The cart: its vouchers and whether an anonymous purchase was confirmed.
 */
public class CartPriceData {

    private List<CartVoucher> vouchers = new ArrayList<>();
    private boolean anonymous_confirmed;

    public boolean hasVouchers() {
        return vouchers != null && !vouchers.isEmpty();
    }

    public List<CartVoucher> getVouchers() {
        return vouchers;
    }

    public boolean isAnonymousConfirmed() {
        return anonymous_confirmed;
    }
}
