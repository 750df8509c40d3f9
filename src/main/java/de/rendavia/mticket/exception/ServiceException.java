package de.rendavia.mticket.exception;

/**
 * A request could not be prepared, e.g. because the credentials it needs are missing.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
