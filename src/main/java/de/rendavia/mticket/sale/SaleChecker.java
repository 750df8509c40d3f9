package de.rendavia.mticket.sale;

import java.math.BigDecimal;

/**
 * Whether a cart costs nothing (then no payment is needed).
 */
public final class SaleChecker {

    private SaleChecker() {
    }

    public static boolean isFree(BigDecimal amount) {
        return amount == null || amount.signum() == 0;
    }
}
