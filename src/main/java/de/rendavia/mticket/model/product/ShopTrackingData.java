/*
 * Collects shop tracking values: ref and path are stored under the keys "ref" and "path" in one
 * map, and customer entries go in a separate map. Setting ref or path again overwrites the earlier
 * value. putCustomerData merges its entries, so a repeated key keeps the latest value.
 */
package de.rendavia.mticket.model.product;

import java.util.HashMap;
import java.util.Map;

public final class ShopTrackingData {

    private HashMap<String, String> params;
    private Map<String, String> customer;

    public ShopTrackingData() {
        this.params = new HashMap<>();
        this.customer = new HashMap<>();
    }

    public final void setRef(final String ref) {
        this.params.put("ref", ref);
    }

    public final void setPath(final String path) {
        this.params.put("path", path);
    }

    public final void putCustomerData(final Map<String, String> customerData) {
        // Map.putAll throws NullPointerException for a null argument.
        this.customer.putAll(customerData);
    }

}
