package de.rendavia.mticket.model.info;

import de.rendavia.mticket.model.product.CartLine;

import java.util.List;

/**
 * The customer's credit and services, as blocks to display.
 */
public class ServiceInfo {

    private List<CartLine> items;

    public List<CartLine> getItems() {
        return items;
    }
}
