/*
 * Positive button of the product list's disabled-GPS dialog. It opens the system location source
 * settings screen, starting the activity through the owning fragment.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.DialogInterface;
import android.content.Intent;

// Settings wurde bestätigt, also das Location-Menü öffnen
class LocationSettingsListener implements DialogInterface.OnClickListener {

    final ProductSelectionFragment outerFragment;

    LocationSettingsListener(ProductSelectionFragment outerFragment) {

        this.outerFragment = outerFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        // ACTION_LOCATION_SOURCE_SETTINGS is the platform settings screen where location providers
        // are switched on.
        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        outerFragment.startActivity(callGPSSettingIntent);
    }
}
