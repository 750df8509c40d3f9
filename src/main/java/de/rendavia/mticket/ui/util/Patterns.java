package de.rendavia.mticket.ui.util;

import java.util.regex.Pattern;

/**
 * The patterns of validators and display conditions, as the shop writes them.
 */
public final class Patterns {

    private Patterns() {
    }

    public static Pattern compile(String pattern) {
        return Pattern.compile(pattern);
    }
}
