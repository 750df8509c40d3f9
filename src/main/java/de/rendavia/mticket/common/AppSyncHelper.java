/*
 * Keeps the locally stored sync state in step with the server: a clock offset, the times of the
 * last manifest and ticket syncs, and the stored language, backend host and backend version. All
 * of these values live in preferences through PrefsHelper. The clock offset is also cached in a
 * static field, so it must be changed through setServerTimeOffset or the cache and the preferences
 * drift apart. updateSyncAfterChange is the routine to call after a language or backend change: it
 * may log the customer out, and it clears the ticket and product tables and their sync times so
 * the next sync refetches them. A removed sync time reads back as -1, which the isXSyncMissing
 * checks treat as never synced.
 */
package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.productcache.ProductDao;
import de.rendavia.mticket.storage.TicketDao;

import java.util.Calendar;
import java.util.TimeZone;

public class AppSyncHelper {
	private static final String LOG_TAG = AppSyncHelper.class.getSimpleName();

    /**
     * Null until the first read. After that it holds the value last read or written, so
     * preferences are read only once per process.
     */
    private static Long cachedServerTimeOffset = null;

    private AppSyncHelper() {
	}

    public static Calendar getServerCalendar(Context context) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(getServerTimeMillis(context));
        return cal;
    }

    public static long getServerTimeMillis(Context context) {
        // Server time is the device clock plus the stored offset in milliseconds. For example, an
        // offset of -2000 and a device time of 1,000,000 give 998,000.
        return getServerTimeOffset(context) + System.currentTimeMillis();
    }

    public static long getServerTimeOffset(Context context) {
        if (cachedServerTimeOffset == null) {
            // With no stored offset the default of 0 makes server time equal device time.
            cachedServerTimeOffset = PrefsHelper.getLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, 0);
        }
        return cachedServerTimeOffset;
    }

    public static void setServerTimeOffset(Context context, long offset) {
    	// The cache is updated together with the preferences so later reads see the new value
    	// without rereading it.
    	cachedServerTimeOffset = offset;
    	PrefsHelper.setLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, offset);
    }
    
    public static boolean isManifestSyncMissing(Context context) {
    	// A negative value means no sync has been recorded, or resetManifestSync has removed the
    	// stored time.
    	return getLastManifestSync(context) < 0;
    }
    
    public static long getLastManifestSync(Context context) {
    	return PrefsHelper.getLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, -1);
    }
    
    public static String getAnonymousType(Context context) {
		return PrefsHelper.getString(context, MobileShopPrefKey.ANONYMOUS_TYPE, "none");
	}
    
    public static boolean isTicketSyncMissing(Context context) {
    	return getLastTicketSync(context) < 0;
    }

    public static long getLastTicketSync(Context context) {
    	return PrefsHelper.getLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, -1);
    }

    public static boolean needsLanguageRefresh(Context context, String languageToCheck) {
        boolean needsLanguageRefresh = false;
        String lang = PrefsHelper.getString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, "");
        // The new language is stored before any return, so a second call with the same language
        // returns false. This is why updateSyncAfterChange calls this method only once.
        if (!lang.equals(languageToCheck)) {
            // remember new setting
            PrefsHelper.setString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, languageToCheck);

            String renteroVersionString = PrefsHelper.getString(context, MobileShopPrefKey.RENTERO_VERSION, null);

            // a language change always needs a refresh on rentero 3.7 and above
            if (renteroVersionString != null) {
                String[] versionParts = renteroVersionString.split("\\.");
                String[] referenceVersionParts = "3.7".split("\\.");

                int i = 0;

                // Skips the leading parts that equal "3.7". For example, "3.8" stops at i=1, where
                // 8 compared with 7 is positive, so the result is true. "3.7.1" runs out of
                // reference parts, and the length difference of 1 gives true. "3.6" gives a
                // negative result. A differing part that is not a number makes Integer.valueOf
                // throw NumberFormatException.
                while (i < versionParts.length && i < referenceVersionParts.length && versionParts[i].equals(referenceVersionParts[i])) {
                    i++;
                }
                Integer difference = i < versionParts.length && i < referenceVersionParts.length
                        ? Integer.valueOf(versionParts[i]).compareTo(Integer.valueOf(referenceVersionParts[i])) : versionParts.length - referenceVersionParts.length;
                if (Integer.signum(difference) >= 0) {
                    return true;
                }
            }

            // switching to 'de' needs a refresh unless the stored language is already 'Deutsch'
            if("de".equalsIgnoreCase(languageToCheck) && !"Deutsch".equalsIgnoreCase(lang)) {
                needsLanguageRefresh = true;
            }
        }
        return needsLanguageRefresh;
    }

    public static boolean updateRenteroInstance(Context context) {
        boolean instanceHasChanged = false;
        String renteroInstanceString = BackendManager.getInstance().getHost();
        // The stored default is "", so the first run with any non-empty host counts as a change.
        // The new host is stored, so a repeated call returns false.
        if (!PrefsHelper.getString(context, MobileShopPrefKey.RENTERO_INSTANCE, "").equals(renteroInstanceString)) {
            instanceHasChanged = true;
            PrefsHelper.setString(context, MobileShopPrefKey.RENTERO_INSTANCE, renteroInstanceString);
        }
        return instanceHasChanged;
    }

    public static boolean isRenteroVersionChanged(Context context) {
        String renteroVersionString = PrefsHelper.getString(context, MobileShopPrefKey.RENTERO_VERSION, null);
        // True when no version is stored yet or when it differs from the backend's current
        // version.
        return renteroVersionString == null || !renteroVersionString.equals(BackendManager.getInstance().getVersion());
    }

	public static void updateSyncAfterChange(Context context, String newLanguage) {
		// Login is required when the auth type is username/password and no credentials are stored.
		boolean needsLogin = LoginHelper.getAuthType(context) == MobileShopAuthType.USER_PASSWORD && !LoginHelper.hasCredentials(context);
        boolean needsLanguageUpdate = needsLanguageRefresh(context, newLanguage);
        boolean instanceHasChanged = updateRenteroInstance(context);
        isRenteroVersionChanged(context);

		// When the instance changed or a login is needed, the customer is logged out. Otherwise a
		// language change clears only the ticket data.
		if (!instanceHasChanged && !needsLogin) {
			// customer is logged in
			// re-sync locale data
			if (needsLanguageUpdate) {
				resetTicketSync(context);
			}
		}
        else {
			// force logout
            LoginHelper.logout(context);
		}
        // The product manifest is reset on a language or instance change whatever the login
        // outcome, because both change the product data the server returns.
        if (needsLanguageUpdate || instanceHasChanged) {
			resetManifestSync(context);
		}
	}
    
	public static void resetTicketSync(Context context) {
		// The table is cleared and the timestamp removed, so isTicketSyncMissing becomes true and
		// a full resync follows.
		new TicketDao(context, DatabaseProvider.getInstance(context)).clearTable();
		PrefsHelper.remove(context, MobileShopPrefKey.LAST_TICKET_SYNC);
	}
	
	public static void resetManifestSync(Context context) {
		new ProductDao(context, DatabaseProvider.getInstance(context)).clearTable();
		PrefsHelper.remove(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);
	}
}
