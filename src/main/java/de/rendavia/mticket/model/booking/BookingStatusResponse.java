/*
 * Reply holding the tokens and username of a finished login; the fields keep the reply's
 * snake_case names and are read only through getters.
 */
package de.rendavia.mticket.model.booking;

/**
 * The tokens of a completed T-Connect login.
 */
public class BookingStatusResponse {

    private String access_token;
    private String username;
    private String refresh_token;
    /**
     * A long, so it reads as 0 when it was never set.
     */
    private long expires_at;

    public String getAccessToken() {
        return access_token;
    }

    public String getUsername() {
        return username;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public long getExpiresAt() {
        return expires_at;
    }
}
