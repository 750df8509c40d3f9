/*
 * Holds a string-keyed map of products; getProducts returns that field itself, which is null when
 * never assigned.
 */
package de.rendavia.mticket.model.product;

import java.util.Map;

public class ProductCatalog {

    private Map<String, Product> products;

    public final Map<String, Product> getProducts() {
        return this.products;
    }
}
