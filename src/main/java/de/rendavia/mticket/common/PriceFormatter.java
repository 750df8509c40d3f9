package de.rendavia.mticket.common;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * A price with its currency as the app shows it, e.g. "2,60 €".
 */
public final class PriceFormatter {

    private PriceFormatter() {
    }

    public static String format(BigDecimal amount, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(amount);
    }
}
