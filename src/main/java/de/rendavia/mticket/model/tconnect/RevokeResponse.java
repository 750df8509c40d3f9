package de.rendavia.mticket.model.tconnect;

/**
 * The reply to a revoked T-Connect permission: a message and the permissions left.
 */
public class RevokeResponse extends ItemsResponse {

    private String message;

    public String getMessage() {
        return message;
    }
}
