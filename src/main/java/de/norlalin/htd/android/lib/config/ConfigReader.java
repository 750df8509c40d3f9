/*
 * Reads meta-data entries from the application's manifest and returns them as text or as a
 * boolean.
 */
package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The library's settings: the application's manifest meta-data.
 */
public class ConfigReader {
    private Bundle metaData = null;

    public ConfigReader(Context context) {
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // Without meta-data, both getters answer as if no entry were set; metaData is also
            // null when the manifest declares none.
            metaData = null;
        }
    }

    /** The value as text; null when it is not set. */
    public String getValue(String name) {
        Object value = metaData == null ? null : metaData.get(name);
        // String.valueOf lets entries of any type be read; for example, an integer 5 comes back as
        // "5".
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String name) {
        // False when the entry is missing, when there is no meta-data, or when the value is not a
        // boolean.
        return metaData != null && metaData.getBoolean(name, false);
    }
}
