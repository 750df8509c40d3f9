package de.norlalin.htd.android.lib.util;

import android.content.Context;

import de.norlalin.htd.android.lib.AppHelper;

/**
 * The dataportal URL in use: AppHelper's, else the stored one.
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    public static String getServerUrl(Context context) {
        String url = AppHelper.getServerUrl();
        return StringUtil.isNotEmpty(url) ? url : DateUtil.getPreferences(context).getString("serverUrl", "");
    }
}
