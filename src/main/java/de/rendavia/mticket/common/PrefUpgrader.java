/*
 * Moves settings from the legacy "mTicketPreferences" file into the MobileShopPrefKey keys through
 * PrefsHelper, and runs only when that file exists on disk. Each stored entry is matched against
 * the LegacyPrefKey strings and copied with a cast to the type its new key expects. Legacy keys
 * without a branch are dropped. After the copy the legacy file and a second legacy file are
 * deleted, so a later call does nothing. A cast or parse failure throws out of the loop before the
 * deletion, so the file remains and the upgrade runs again next time.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.content.SharedPreferences;

import de.rendavia.android.libesp.MobileShopPrefKey;

import java.io.File;
import java.util.Map;

public class PrefUpgrader {
	private static final String LOG_TAG = PrefUpgrader.class.getSimpleName();

	private PrefUpgrader() {}
	
	/**
	 * Upgrade old shared preferences to the new format.
	 * 
	 * Note: Keys which have not been included here will get lost!
	 */
	public static void upgradePreferences(Context context) {
		File oldPrefFile = legacyPrefsFile(context, "/shared_prefs/", "mTicketPreferences.xml");
		
		if (oldPrefFile.exists()) {
			LogCat.e(LOG_TAG, "PrefUpgradeRequired " + oldPrefFile.getPath() + " found");
			// The preferences name is the file name without ".xml", so this opens the same file
			// that was checked above.
			SharedPreferences oldPrefs = context.getSharedPreferences("mTicketPreferences", Context.MODE_PRIVATE);
			Map<String, Object> oldPrefsMap = (Map<String,Object>)oldPrefs.getAll();
			
			// An entry can match at most one branch, because the enum's key strings are distinct.
			for (Map.Entry<String, Object> entry : oldPrefsMap.entrySet()) {
				String key = entry.getKey();
				
				LogCat.v(LOG_TAG, "upgrade Label: " + key);
				// Each cast assumes the legacy value has the expected type; a different stored
				// type throws ClassCastException.
				if (key.equals(LegacyPrefKey.ANONYMOUS_TYPE.key)) {
					PrefsHelper.setString(context, MobileShopPrefKey.ANONYMOUS_TYPE, (String)entry.getValue());
                }
				if (key.equals(LegacyPrefKey.CUSTOMER_LANGUAGE.key)) {
					PrefsHelper.setString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, (String)entry.getValue());
				}
				if (key.equals(LegacyPrefKey.CUSTOMER_LOGIN_TIMESTAMP.key)) {
					PrefsHelper.setLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, (Long)entry.getValue());
				}
				if (key.equals(LegacyPrefKey.CUSTOMER_PASSWORD.key)) {
					PrefsHelper.setString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, (String)entry.getValue());
				}
				if (key.equals(LegacyPrefKey.CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN.key)) {
					// The enum maps the string "confirm_stay_logged_in" to
					// CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN. That legacy key therefore lands in
					// CUSTOMER_CONFIRMED_PURCHASE, while "confirm_logged_in" lands in
					// CHECKBOX_CONFIRM_PURCHASE.
					PrefsHelper.setBoolean(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, (Boolean)entry.getValue());
				}
				if (key.equals(LegacyPrefKey.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN.key)) {
					PrefsHelper.setBoolean(context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, (Boolean)entry.getValue());
				}
				if (key.equals(LegacyPrefKey.CUSTOMER_STAY_LOGGED_IN.key)) {
					PrefsHelper.setBoolean(context, MobileShopPrefKey.CHECKBOX_LOGIN, (Boolean)entry.getValue());
				}
				if (key.equals(LegacyPrefKey.CUSTOMER_USERNAME.key)) {
					PrefsHelper.setString(context, MobileShopPrefKey.CUSTOMER_USERNAME, (String)entry.getValue());
                }
                if (key.equals(LegacyPrefKey.DEFAULT_PAYMENT_METHOD_SETTABLE.key)) {
                    PrefsHelper.setBoolean(context, MobileShopPrefKey.DEFAULT_PAYMENT_METHOD_SETTABLE, (Boolean) entry.getValue());
                }
                if (key.equals(LegacyPrefKey.KEEP_CURRENT_TICKETS_SEC.key)) {
                    PrefsHelper.setInteger(context, MobileShopPrefKey.KEEP_CURRENT_TICKETS_SEC, (Integer) entry.getValue());
                }
                if (key.equals(LegacyPrefKey.KEEP_INVALID_TICKETS_SEC.key)) {
                    PrefsHelper.setInteger(context, MobileShopPrefKey.KEEP_INVALID_TICKETS_SEC, (Integer) entry.getValue());
                }
                // The tabs are read as ints (TicketListFragment2, ProductListPagerFragment), so the
                // legacy text is stored as its number.
                if (key.equals(LegacyPrefKey.LAST_ACTIVE_TAB.key)) {
                    // parseInt turns a stored "2" into 2, and it throws NumberFormatException for
                    // text that is not a number.
                    PrefsHelper.setInteger(context, MobileShopPrefKey.LAST_ACTIVE_TAB, Integer.parseInt((String) entry.getValue()));
                }
                if (key.equals(LegacyPrefKey.LAST_ACTIVE_PRODUCT_TAB.key)) {
                    PrefsHelper.setInteger(context, MobileShopPrefKey.LAST_ACTIVE_PRODUCT_TAB, Integer.parseInt((String) entry.getValue()));
                }
                if (key.equals(LegacyPrefKey.LAST_MANIFEST_SYNC.key)) {
                    PrefsHelper.setLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, (Long) entry.getValue());
                }
                if (key.equals(LegacyPrefKey.LAST_PRODUCT_SYNC.key)) {
                    // Both last_product_sync and last_manifest_sync write LAST_MANIFEST_SYNC. When
                    // both exist, whichever entry the map yields later wins.
                    PrefsHelper.setLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, (Long) entry.getValue());
                }
                if (key.equals(LegacyPrefKey.LAST_TICKET_SYNC.key)) {
                    PrefsHelper.setLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, (Long) entry.getValue());
                }
                if (key.equals(LegacyPrefKey.SERVER_TIME_OFFSET.key)) {
                    PrefsHelper.setLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, (Long) entry.getValue());
                }
                if (key.equals(LegacyPrefKey.SHOW_VALIDITY_HINT.key)) {
                    PrefsHelper.setBoolean(context, MobileShopPrefKey.SHOW_VALIDITY_HINT, (Boolean) entry.getValue());
                }
                if (key.equals(LegacyPrefKey.RENTERO_INSTANCE.key)) {
                    PrefsHelper.setString(context, MobileShopPrefKey.RENTERO_INSTANCE, (String) entry.getValue());
                }
			}
			// Deleting the file after the copy is what makes the exists() check fail on later
			// starts.
			deleteFile(oldPrefFile);

            // This second legacy file is deleted without being read, and only when the first file
            // existed.
            File oldPrefFile2 = legacyPrefsFile(context, "/shared_prefs/", "RenteroPreferences.xml");
            deleteFile(oldPrefFile2);
		}
	}
	
	/**
	 * Key strings as stored in the legacy file. Entries with no branch above, such as logged_in,
	 * the collapsed group keys and purchase_in_progress, are not carried over.
	 */
	public enum LegacyPrefKey {
        CUSTOMER_LANGUAGE("language"),
        RENTERO_INSTANCE("rentero_instance"),
		CUSTOMER_LOGIN_TIMESTAMP("login_timestamp"),
		CUSTOMER_LOGGED_IN("logged_in"),
		CUSTOMER_STAY_LOGGED_IN("stay_logged_in"),
		CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN("confirm_logged_in"),
		CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN("confirm_stay_logged_in"),
		CUSTOMER_USERNAME("username"),
		CUSTOMER_PASSWORD("password"),
		CUSTOMER_PURCHASE_CONFIRM_USERNAME("confirm_username"),
		CUSTOMER_PURCHASE_CONFIRM_PASSWORD("confirm_password"),		
		LAST_TICKET_SYNC("last_ticket_sync"),
		LAST_PRODUCT_SYNC("last_product_sync"),
		LAST_MANIFEST_SYNC("last_manifest_sync"),
		SERVER_TIME_OFFSET("server_time_offset"),
		LAST_ACTIVE_TAB("last_active_tab"),
		LAST_ACTIVE_PRODUCT_TAB("last_active_product_tab"),		
		KEEP_INVALID_TICKETS_SEC("keep_invalid_tickets_in_seconds"),
		KEEP_CURRENT_TICKETS_SEC("keep_current_tickets_in_seconds"),
		COLLAPSED_SERVICE_GROUPS("collapsed_service_groups"),
		COLLAPSED_INFO_GROUPS("collapsed_info_groups"),
		COLLAPSED_PAYMENT_GROUPS("collapsed_payment_groups"),
		COLLAPSED_PRODUCT_GROUPS("collapsed_product_groups"),
		SHOW_VALIDITY_HINT("show_validity_hint"),
		PURCHASE_IN_PROGRESS("purchase_in_progress"),
		ANONYMOUS_TYPE("anonymous_type"),
        DEFAULT_PAYMENT_METHOD_SETTABLE("default_payment_method_settable");

        public String key;

        LegacyPrefKey(String key) {
			this.key = key;
		}
	}

    /**
     * Get a File object for a legacy preferences file given folder and file name.
     */
    private static File legacyPrefsFile(Context context, String path, String name) {
        return new File(ConnectivityUtils.getDataDirectory(context) + path + name);
    }

    /**
     * Delete a file if it exists.
     */
    private static boolean deleteFile(File file) {
        // Returns false for null, a missing file, or a failed delete; the shown callers ignore the
        // result.
        boolean success = false;
        if (file != null) {
            if (file.exists()) {
                success = file.delete();
            }
        }
        return success;
    }
}
