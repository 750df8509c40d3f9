/*
 * Thrown by MobileShopSession.getUsername when CUSTOMER_USERNAME is not stored.
 */
package de.rendavia.android.libesp.exception;

public class MissingUsernameException extends CredentialException {

    public MissingUsernameException() {
        super("No username stored");
    }
}
