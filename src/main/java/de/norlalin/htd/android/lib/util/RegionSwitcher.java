package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.content.Context;

import de.norlalin.htd.android.lib.config.ConfigLoader;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateCallback;

/**
 * Makes a region active before a screen works in it: another region is activated and its tariff
 * version checked (and loaded if needed); then the listener is told.
 */
public class RegionSwitcher implements UpdateCallback {
    private final Activity activity;
    private final Context context;
    private final HtdRegionListener listener;

    public RegionSwitcher(Activity activity, Context context, HtdRegionListener listener) {
        this.activity = activity;
        this.context = context;
        this.listener = listener;
    }

    public void switchRegion(int kvp) {
        AppConfig2.kvpId = kvp;
        if (kvp == DateUtil.getPreferences(context).getInt("ACTIVE_KVP", -1)) {
            listener.onHtdRegionChanged();
            return;
        }
        DateUtil.setActiveKvp(context, kvp);
        ConfigLoader.load(context);
        new TarifUpdateManager(activity, activity.getWindowManager().getDefaultDisplay(), this, true, true).checkVersion();
    }

    @Override
    public void onComplete() {
        listener.onHtdRegionChanged();
    }

    @Override
    public void onComplete(String message) {
        listener.onHtdRegionChanged();
    }
}
