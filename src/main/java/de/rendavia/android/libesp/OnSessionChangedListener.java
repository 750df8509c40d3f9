/*
 * Callbacks MobileShopSession makes after a login is recorded and after logout.
 */
package de.rendavia.android.libesp;

public interface OnSessionChangedListener {

    void onUserLoggedIn();

    void onUserLoggedOut();
}
