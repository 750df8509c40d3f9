/*
 * Maps each shop setting to the string it is stored under in the SharedPreferences file. Code uses
 * the constant, while the file uses its key field. Renaming a constant keeps stored values
 * reachable; changing a key string leaves old values under the old name.
 */
package de.rendavia.android.libesp;

/**
 * The keys of the shop's preferences.
 */
public enum MobileShopPrefKey {
    ANONYMOUS_TYPE("anonymous_type"),
    /**
     * Holds a MobileShopAuthType constant name; MobileShopSession.getAuthType parses it with
     * valueOf.
     */
    AUTH_TYPE("auth_type"),
    BACKEND_KEY("backend_key"),
    CART_CONTEXT("cart_context"),
    CHECKBOX_CONFIRM_PURCHASE("checkbox_confirm_purchase"),
    CHECKBOX_FINGERPRINT_CONFIRMATION("checkbox_fingerprint_confirmation"),
    CHECKBOX_LOGIN("checkbox_login"),
    CHECKBOX_STATION_GEOLOCATION("checkbox_station_geolocation"),
    CUSTOMER_CONFIRMED_PURCHASE("customer_confirmed_purchase"),
    CUSTOMER_LANGUAGE("customer_language"),
    CUSTOMER_LOGGED_IN("customer_logged_in"),
    CUSTOMER_LOGIN_PENDING("customer_login_pending"),
    /**
     * Milliseconds since the epoch, written by MobileShopSession on each login.
     */
    CUSTOMER_LOGIN_TIMESTAMP("customer_login_timestamp"),
    CUSTOMER_PASSWORD("customer_password"),
    CUSTOMER_USERNAME("customer_username"),
    DEFAULT_PAYMENT_METHOD_SETTABLE("default_payment_method_settable"),
    DYNAMIC_CONTENT_REQUIRED("dynamic_content_required"),
    FINGERPRINT_ENABLED("fingerprint_enabled"),
    KEEP_CURRENT_TICKETS_SEC("keep_current_tickets_sec"),
    KEEP_INVALID_TICKETS_SEC("keep_invalid_tickets_sec"),
    LAST_ACTIVE_PRODUCT_TAB("last_active_product_tab"),
    LAST_ACTIVE_TAB("last_active_tab"),
    LAST_MANIFEST_SYNC("last_manifest_sync"),
    LAST_TICKET_SYNC("last_ticket_sync"),
    PRODUCT_HASH("product_hash"),
    PRODUCT_PRESETS_HASH("product_presets_hash"),
    RENTERO_INSTANCE("rentero_instance"),
    RENTERO_VERSION("rentero_version"),
    RENTERO_VERSION_DATE("rentero_version_date"),
    SELECTED_PRODUCT_CATEGORY_ID("selected_product_category_id"),
    SERVER_TIME_OFFSET("server_time_offset"),
    SHOW_VALIDITY_HINT("show_validity_hint"),
    TCONNECT_ACCESS_TOKEN("tconnect_access_token"),
    /**
     * A long written by loginTConnect with whatever value its caller passes.
     */
    TCONNECT_EXPIRES_AT("tconnect_expires_at"),
    TCONNECT_REFRESH_TOKEN("tconnect_refresh_token"),
    TCONNECT_USERNAME("tconnect_username"),
    VOUCHER_LINK_URI("voucher_link_uri"),
    WIDGET_UPDATE_UPTIME("widget_update_uptime");

    /**
     * The name in the preferences file; each constant has its own distinct key.
     */
    public final String key;

    MobileShopPrefKey(String key) {
        this.key = key;
    }
}
