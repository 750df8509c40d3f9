package de.rendavia.android.libesp.exception;

/**
 * A credential the session needs is not stored.
 */
public class CredentialException extends Exception {

    public CredentialException(String message) {
        super(message);
    }
}
