package de.rendavia.android.libesp;

/**
 * How the shop session authenticates its requests.
 */
public enum MobileShopAuthType {
    NONE, ANONYMOUS, USER_PASSWORD, TCONNECT
}
