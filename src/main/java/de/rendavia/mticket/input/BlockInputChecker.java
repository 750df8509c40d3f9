package de.rendavia.mticket.input;

import de.rendavia.mticket.model.product.BlockElement;

/**
 * Whether the user has to fill in an element: every element but the ones that only show
 * something ("display") and the hidden ones the app fills itself (done and cancel URL, ...).
 */
public final class BlockInputChecker {

    private BlockInputChecker() {
    }

    public static boolean requiresInput(BlockElement element) {
        if ("display".equals(element.getType())) {
            return false;
        }
        return !(element.getProperties().has("hidden") && element.getProperties().get("hidden").getAsBoolean());
    }
}
