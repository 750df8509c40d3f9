package de.rendavia.mticket.field;

import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.model.product.CartLine;

import java.util.List;

/**
 * Looks up the elements of blocks.
 */
public final class FieldUtil {

    private FieldUtil() {
    }

    /** The first element named name in the lines, or null. */
    public static BlockElement findElement(List<CartLine> lines, String name) {
        if (lines != null) {
            for (CartLine line : lines) {
                for (BlockElement element : line.getElements()) {
                    if (name.equals(element.getName())) {
                        return element;
                    }
                }
            }
        }
        return null;
    }
}
