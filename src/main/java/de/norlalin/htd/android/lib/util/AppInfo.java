/*
 * Collects the app and device details sent with requests: version and label from the package
 * manager, a structure version from the configuration, build fields, and a random device id. Each
 * getter works out its value on every call. Only the device id is stored, and it is created on
 * first use.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import de.norlalin.htd.android.lib.config.ConfigReader;

import java.util.UUID;

/**
 * What a request says about the app and the device. The device id is made once per install and
 * kept in the "HTD" preferences until {@link #reset()}.
 */
public class AppInfo {
    private final Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getStructureVersion() {
        return StringUtil.safeTrim(new ConfigReader(context).getValue("tmsv"));
    }

    public String getDeviceId() {
        SharedPreferences prefs = DateUtil.getPreferences(context);
        String id = prefs.getString("DEVICE_ID", "");
        // An empty stored value means no id yet. A new random UUID is written synchronously with
        // commit, so a second call gets the same id.
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("DEVICE_ID", id).commit();
        }
        return id;
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceType() {
        return "android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public void reset() {
        DateUtil.getPreferences(context).edit().remove("DEVICE_ID").commit();
    }
}
