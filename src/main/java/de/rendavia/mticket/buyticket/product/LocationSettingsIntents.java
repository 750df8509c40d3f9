/*
 * Builds the intent for the system's location source settings screen, for a caller to start.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the device's location settings.
 */
public final class LocationSettingsIntents {

    private LocationSettingsIntents() {
    }

    /**
     * Each call returns a new intent.
     */
    public static Intent getLocationSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }
}
