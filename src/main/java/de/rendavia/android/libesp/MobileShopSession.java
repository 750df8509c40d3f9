/*
 * Keeps the shop's login state as static helpers over MobileShopPrefs. Each of the three login
 * methods records an auth type and its credentials. Each then calls loggedIn, which stamps the
 * time, sets the logged-in flag and notifies the listeners. Whether the customer counts as logged
 * in depends on both the stored flag and the credentials the current auth type needs. The listener
 * fields are static and guarded by the class lock, and notifications run over a copy taken under
 * that lock.
 */
package de.rendavia.android.libesp;

import android.content.Context;

import de.rendavia.android.libesp.exception.MissingPasswordException;
import de.rendavia.android.libesp.exception.MissingUsernameException;
import de.rendavia.mticket.common.ConnectivityUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.storage.TicketMetaDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop session: how requests authenticate (user and password, T-Connect token or anonymous)
 * and whether the customer is logged in, kept in the shop's preferences. Listeners hear of log-ins
 * and log-outs.
 */
public class MobileShopSession extends MobileShopPrefs {

    /**
     * Shared by all callers, kept in the order added, without duplicates; a listener stays until
     * it is removed.
     */
    private static final List<OnSessionChangedListener> listeners = new ArrayList<>();
    /**
     * A single listener kept apart from the list; setting a new one replaces the old one.
     */
    private static OnSessionChangedListener sessionListener;

    protected MobileShopSession() {
    }

    public static MobileShopAuthType getAuthType(Context context) {
        // With nothing stored, NONE is used. valueOf throws IllegalArgumentException if the stored
        // string is not a constant name.
        return MobileShopAuthType.valueOf(getString(context, MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.NONE.name()));
    }

    public static boolean hasCredentials(Context context) {
        // Both keys must be present. An empty string counts as present; only a missing key gives
        // null.
        return getStoredUsername(context) != null && getStoredPassword(context) != null;
    }

    public static boolean isAuthenticated(Context context) {
        // NONE falls to the default case. After logout AUTH_TYPE is gone, so this returns false
        // even while a username remains.
        switch (getAuthType(context)) {
            case USER_PASSWORD:
                return hasCredentials(context);
            case TCONNECT:
                return getTconnectAccessToken(context) != null;
            case ANONYMOUS:
                return true;
            default:
                return false;
        }
    }

    public static boolean isLoggedIn(Context context) {
        // The flag alone is not enough. With USER_PASSWORD and no password stored, the flag may
        // read true but this returns false.
        return getBoolean(context, MobileShopPrefKey.CUSTOMER_LOGGED_IN, false) && isAuthenticated(context);
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        setBoolean(context, MobileShopPrefKey.CUSTOMER_LOGGED_IN, loggedIn);
    }

    public static void setLoginPending(Context context, boolean pending) {
        setBoolean(context, MobileShopPrefKey.CUSTOMER_LOGIN_PENDING, pending);
    }

    /**
     * The customer confirmed purchases with the stored login, once or for good.
     */
    public static boolean isConfirmedPurchase(Context context) {
        return getBoolean(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, false)
                || getBoolean(context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, false);
    }

    public static String getUsername(Context context) throws MissingUsernameException {
        String username = getStoredUsername(context);
        // Unlike getStoredUsername, which returns null, a missing name becomes a checked exception
        // the caller must handle.
        if (username == null) {
            throw new MissingUsernameException();
        }
        return username;
    }

    public static String getPassword(Context context) throws MissingPasswordException {
        String password = getStoredPassword(context);
        if (password == null) {
            throw new MissingPasswordException();
        }
        return password;
    }

    public static String getStoredUsername(Context context) {
        return getString(context, MobileShopPrefKey.CUSTOMER_USERNAME, null);
    }

    public static String getStoredPassword(Context context) {
        return getString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, null);
    }

    public static void setUsername(Context context, String username) {
        setString(context, MobileShopPrefKey.CUSTOMER_USERNAME, username);
    }

    public static void setPassword(Context context, String password) {
        setString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, password);
    }

    public static String getTconnectAccessToken(Context context) {
        return getString(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN, null);
    }

    public static String getTconnectUsername(Context context) {
        return getString(context, MobileShopPrefKey.TCONNECT_USERNAME, null);
    }

    public static void loginUserPassword(Context context, String username, String password, boolean stayLoggedIn) {
        setString(context, MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.USER_PASSWORD.name());
        setUsername(context, username);
        setPassword(context, password);
        // stayLoggedIn is only stored here; nothing in this class reads CHECKBOX_LOGIN.
        setBoolean(context, MobileShopPrefKey.CHECKBOX_LOGIN, stayLoggedIn);
        loggedIn(context);
    }

    public static void loginTConnect(Context context, String accessToken, String username, String refreshToken, long expiresAt) {
        // Switching to TCONNECT leaves any stored username and password in place, but
        // isAuthenticated no longer looks at them.
        setString(context, MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.TCONNECT.name());
        setString(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN, accessToken);
        setString(context, MobileShopPrefKey.TCONNECT_USERNAME, username);
        setString(context, MobileShopPrefKey.TCONNECT_REFRESH_TOKEN, refreshToken);
        setLong(context, MobileShopPrefKey.TCONNECT_EXPIRES_AT, expiresAt);
        loggedIn(context);
    }

    public static void loginAnonymous(Context context) {
        // No credentials are needed, because isAuthenticated returns true for ANONYMOUS whatever
        // else is stored.
        setString(context, MobileShopPrefKey.AUTH_TYPE, MobileShopAuthType.ANONYMOUS.name());
        loggedIn(context);
    }

    /**
     * The common end of all three logins. The timestamp and flag are written before the listeners
     * run, so a listener calling isLoggedIn gets true.
     */
    private static void loggedIn(Context context) {
        setLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, System.currentTimeMillis());
        setLoggedIn(context, true);
        // listeners() returns a copy, so a callback may add or remove listeners without disturbing
        // this loop.
        for (OnSessionChangedListener l : listeners()) {
            l.onUserLoggedIn();
        }
    }

    /**
     * Ends the session: the password or token, the auth type (so no customer's options are
     * offered) and the customer's tickets (anonymous ones stay) are dropped.
     */
    public static void logout(Context context) {
        // Once AUTH_TYPE is removed, getAuthType returns NONE, and isAuthenticated and isLoggedIn
        // turn false.
        remove(context, MobileShopPrefKey.AUTH_TYPE);
        new TicketMetaDao(context, DatabaseProvider.getInstance(context)).clearTable();
        // Both usernames stay; only clearUserData with keepUsername false removes them.
        remove(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
        remove(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN);
        remove(context, MobileShopPrefKey.TCONNECT_REFRESH_TOKEN);
        // The flag is cleared before the listeners are notified, so they see the logged-out state.
        setLoggedIn(context, false);
        for (OnSessionChangedListener l : listeners()) {
            l.onUserLoggedOut();
        }
    }

    /**
     * Removes what is stored about the customer; the username stays when asked to.
     */
    public static void clearUserData(Context context, boolean keepUsername) {
        // With keepUsername true, both the shop and T-Connect usernames stay. The secrets and the
        // two flags below are removed either way. CHECKBOX_CONFIRM_PURCHASE is not removed, so
        // isConfirmedPurchase can still return true.
        if (!keepUsername) {
            remove(context, MobileShopPrefKey.CUSTOMER_USERNAME);
            remove(context, MobileShopPrefKey.TCONNECT_USERNAME);
        }
        remove(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
        remove(context, MobileShopPrefKey.TCONNECT_ACCESS_TOKEN);
        remove(context, MobileShopPrefKey.TCONNECT_REFRESH_TOKEN);
        remove(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE);
        remove(context, MobileShopPrefKey.CUSTOMER_LOGIN_PENDING);
    }

    /**
     * Forgets the session altogether, e.g. when the backend changes.
     */
    public static void resetLogin(Context context) {
        // Logout runs first, so the listeners hear onUserLoggedOut while the usernames are still
        // stored. clearUserData then removes them without a further notification.
        logout(context);
        clearUserData(context, false);
    }

    public static void setFingerprintEnabled(Context context, boolean enabled) {
        setBoolean(context, MobileShopPrefKey.FINGERPRINT_ENABLED, enabled);
    }

    public static void setDynamicContentRequired(Context context, boolean required) {
        setBoolean(context, MobileShopPrefKey.DYNAMIC_CONTENT_REQUIRED, required);
    }

    public static boolean isNetworkAvailable(Context context) {
        return ConnectivityUtils.isConnected(context);
    }

    public static synchronized void setOnSessionChangedListener(OnSessionChangedListener listener) {
        // Pass null to clear it; listeners() skips a null one.
        sessionListener = listener;
    }

    public static synchronized void addSessionListener(OnSessionChangedListener listener) {
        // contains uses equals, so adding the same listener twice has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeSessionListener(OnSessionChangedListener listener) {
        // The separate session listener is not affected; clear it with
        // setOnSessionChangedListener(null).
        listeners.remove(listener);
    }

    private static synchronized List<OnSessionChangedListener> listeners() {
        // The copy is made under the lock, so callbacks run without holding it and never iterate
        // the shared list directly.
        List<OnSessionChangedListener> all = new ArrayList<>(listeners);
        if (sessionListener != null) {
            // Placed at index 0, so it is notified before every listener from addSessionListener.
            // If the same object was also added there, it is called twice.
            all.add(0, sessionListener);
        }
        return all;
    }
}
