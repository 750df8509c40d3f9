/*
 * Plain holder that pairs a string identifier with the TicketParameters chosen for a product. Both
 * fields start as null and are set and read only through the setters and getters shown.
 */
package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.cart.TicketParameters;

public final class ProductSelection {

    private String identifier;
    private TicketParameters cartProduct;

    public final String getIdentifier() {
        return identifier;
    }

    public final void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public final TicketParameters getCartProduct() {
        return cartProduct;
    }

    public final void setCartProduct(TicketParameters productParams) {
        this.cartProduct = productParams;
    }
}
