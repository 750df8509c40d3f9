/*
 * Typed getters and setters keyed by MobileShopPrefKey, over one private SharedPreferences file
 * named "mobileshop". Every call looks the file up again through the application context, so any
 * Context can be passed. Writes use apply: the in-memory values change at once, so a getter called
 * right after sees the new value, and the disk write happens later.
 */
package de.rendavia.android.libesp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The shop's preferences, one SharedPreferences file.
 */
public class MobileShopPrefs {

    /**
     * Protected so MobileShopSession can extend the class; there is no instance state.
     */
    protected MobileShopPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("mobileshop", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, MobileShopPrefKey key, String defValue) {
        // SharedPreferences throws ClassCastException when a key holds a different type, so each
        // key must be read with the same type it was written with.
        return prefs(context).getString(key.key, defValue);
    }

    public static void setString(Context context, MobileShopPrefKey key, String value) {
        prefs(context).edit().putString(key.key, value).apply();
    }

    public static boolean getBoolean(Context context, MobileShopPrefKey key, boolean defValue) {
        return prefs(context).getBoolean(key.key, defValue);
    }

    public static void setBoolean(Context context, MobileShopPrefKey key, boolean value) {
        prefs(context).edit().putBoolean(key.key, value).apply();
    }

    public static long getLong(Context context, MobileShopPrefKey key, long defValue) {
        return prefs(context).getLong(key.key, defValue);
    }

    public static void setLong(Context context, MobileShopPrefKey key, long value) {
        prefs(context).edit().putLong(key.key, value).apply();
    }

    public static int getInteger(Context context, MobileShopPrefKey key, int defValue) {
        return prefs(context).getInt(key.key, defValue);
    }

    public static void setInteger(Context context, MobileShopPrefKey key, int value) {
        prefs(context).edit().putInt(key.key, value).apply();
    }

    /**
     * True even when the stored value equals the default a getter would return.
     */
    public static boolean contains(Context context, MobileShopPrefKey key) {
        return prefs(context).contains(key.key);
    }

    public static void remove(Context context, MobileShopPrefKey key) {
        // After removal the getters return the caller's default again, and contains returns false.
        prefs(context).edit().remove(key.key).apply();
    }
}
