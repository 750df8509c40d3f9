package de.rendavia.mticket;

/** The answer to RenteroLibrary.requestAccessToken: the token or a status code. */
public interface RenteroLibraryAccessTokenCallback {

    void onAccessTokenAvailable(String accessToken);

    void onAccessTokenRequestFailed(int statusCode);
}
