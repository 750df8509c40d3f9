/*
 * Holds the access token that the reply carries in its access_token field.
 */
package de.rendavia.mticket.model.booking;

public class AccessTokenResponse {

    private String access_token;

    public String getAccessToken() {
        return access_token;
    }
}
