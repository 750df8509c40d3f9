package de.rendavia.mticket.exception;

/**
 * A response whose X-Api-Signature does not match its body and headers.
 */
public class SignatureException extends Exception {

    public SignatureException(String message) {
        super(message);
    }
}
