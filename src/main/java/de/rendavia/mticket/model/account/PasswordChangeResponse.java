package de.rendavia.mticket.model.account;

import de.rendavia.mticket.model.product.CartLine;

import java.util.List;

/**
 * The shop's password rules: the blocks of the password form with their rules.
 */
public class PasswordChangeResponse {

    private List<CartLine> fields;

    public List<CartLine> getFields() {
        return fields;
    }
}
