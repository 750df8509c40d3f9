/*
 * Reads the registered mobile number once, when built, from the preferences under "REG_MOB". An
 * empty string stands for no number, so later preference changes are not seen by an existing
 * instance.
 */
package de.norlalin.htd.android.lib.model;

import android.app.Activity;
import android.content.res.Resources;

import de.norlalin.htd.android.lib.util.DateUtil;

import java.io.Serializable;

/**
 * The user's settings: the registered mobile number, if any.
 */
public class SettingsModel implements Serializable {
    private final String mobileNumber;

    public SettingsModel(Activity activity, Resources resources) {
        mobileNumber = DateUtil.getPreferences(activity).getString("REG_MOB", "");
    }

    public boolean hasMobileNumber() {
        return mobileNumber.length() > 0;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
