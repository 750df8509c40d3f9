package de.rendavia.mticket.model.username;

/**
 * Asks the shop to send the registration mail of this user again.
 */
public class UsernameModel {

    private final String username;

    public UsernameModel(String username) {
        this.username = username;
    }
}
