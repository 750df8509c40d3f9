package de.rendavia.mticket.view;

import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.model.product.CartLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Leaves out the lines of a summary that a payment method does not show.
 */
public final class ItemFilter {

    private ItemFilter() {
    }

    /** The lines without those that have an element named in hidden (null: all lines). */
    public static List<CartLine> filter(List<CartLine> lines, List<String> hidden) {
        List<CartLine> shown = new ArrayList<>();
        for (CartLine line : lines) {
            boolean keep = true;
            for (BlockElement element : line.getElements()) {
                keep &= hidden == null || !hidden.contains(element.getName());
            }
            if (keep) {
                shown.add(line);
            }
        }
        return shown;
    }
}
