package de.rendavia.mticket.model.tconnect;

import de.rendavia.mticket.model.product.CartLine;

import java.util.ArrayList;
import java.util.List;

/**
 * The T-Connect permissions the customer has given, as blocks to show.
 */
public class ItemsResponse {

    private List<CartLine> items;

    public List<CartLine> getItems() {
        return items != null ? items : new ArrayList<CartLine>();
    }
}
