/*
 * Thrown by MobileShopSession.getPassword when CUSTOMER_PASSWORD is not stored.
 */
package de.rendavia.android.libesp.exception;

public class MissingPasswordException extends CredentialException {

    public MissingPasswordException() {
        super("No password stored");
    }
}
