package de.norlalin.htd.android.lib.config;

import android.content.Context;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.util.ProfileUtil;

/**
 * Loads the tariff profile of the now active region for the screens (after a region change).
 */
public final class ConfigLoader {
    private ConfigLoader() {
    }

    public static void load(Context context) {
        AppHelper.setUtil(ProfileUtil.getInstance(context));
    }
}
