package de.rendavia.mticket.model.account;

/**
 * The reply to a user lookup (forgotten password): whether a reset mail went out, and the text.
 */
public class UserResponse {

    private boolean successful;
    private String message;

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }
}
