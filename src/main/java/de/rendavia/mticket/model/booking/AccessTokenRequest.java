package de.rendavia.mticket.model.booking;

/**
 * Asks the shop for an access token bound to the host app's nonce.
 */
public class AccessTokenRequest {

    private final String nonce;

    public AccessTokenRequest(String nonce) {
        this.nonce = nonce;
    }
}
