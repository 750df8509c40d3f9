/*
 * Checkbox item for finding stations by location. It is backed by the CHECKBOX_STATION_GEOLOCATION
 * preference (default true) and the coarse location permission. update caches in mChecked whether
 * both hold. getCheckboxState reports that cached value and onAction branches on it, so update
 * must run first. Turning the option off only writes false. Turning it on from Android M asks for
 * the permission when it is missing; otherwise it writes true and checks that a location provider
 * is enabled, offering the system location settings if none is.
 */
package de.rendavia.mticket.options.items;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.mticket.buyticket.product.LocationSettingsIntents;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

public class GeolocationOptionItem extends BaseOptionItem {

  private static final String TAG = GeolocationOptionItem.class.getSimpleName();
  /**
   * Stays false until update first runs, so before that the item reads as unchecked and onAction
   * takes the enabling path.
   */
  private boolean mChecked;

  private final BaseOptionFragment mFragment;

  public GeolocationOptionItem(final Context context, final BaseOptionFragment fragment) {
    super(context, context.getString(R.string.rentero_option_gps_location), context.getString(R.string.rentero_option_gps_location_description));
    mFragment = fragment;
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    if (mChecked) {
      MobileShopPrefs.setBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, false);
      fragment.notifyListChanged();
    } else {
      // Runtime permissions exist only from Android M; on older versions the check is skipped and
      // the option is enabled directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkLocationPermission()) {
        showPermissionDialog();
      } else {
        MobileShopPrefs.setBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
        // The list is refreshed before the provider check, so the checkbox redraws even when the
        // GPS dialog follows.
        fragment.notifyListChanged();
        checkGpsEnabled();
      }
    }
  }

  private boolean checkLocationPermission() {
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private void checkGpsEnabled() {
    if (!isProviderEnabled()) {
      showGpsDialog();
    }
  }

  private boolean isProviderEnabled() {
    final LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    // Either provider is enough; the GPS dialog appears only when both are off.
    return (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
  }

  private void showPermissionDialog() {
    final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialogInterface, final int which) {
        // The positive and neutral buttons both store true before acting, while cancel leaves the
        // preference unchanged. The item still reads unchecked until update sees the permission
        // granted.
        final boolean checked = which != DialogInterface.BUTTON_NEGATIVE;
        if (checked) {
          MobileShopPrefs.setBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
        }
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // The permission request goes through the option fragment held by this item, not the
            // one passed to onAction.
            mFragment.requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION });
            break;
          case DialogInterface.BUTTON_NEUTRAL:
            mFragment.startActivity(LocationSettingsIntents.getLocationSettingsIntent(getContext()));
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
        }
      }
    };
    new AlertDialog.Builder(getContext())
        .setTitle(R.string.rentero_title_need_permission_location)
        .setMessage(R.string.rentero_msg_permission_required_findlocationstation)
        .setNegativeButton(R.string.dialog_cancel, dialogListener)
        .setNeutralButton(R.string.dialog_settings, dialogListener)
        .setPositiveButton(R.string.dialog_set, dialogListener)
        .show();
  }

  private void showGpsDialog() {
    new AlertDialog.Builder(getContext())
        .setTitle(R.string.dialog_gps_disabled_title)
        .setMessage(R.string.dialog_gps_disabled_msg)
        .setNegativeButton(R.string.dialog_cancel, null)
        .setPositiveButton(R.string.dialog_settings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getContext().startActivity(i);
          }
        })
        .show();
  }

  @Override
  public void update() {
    // Checked needs both the stored preference and the granted permission. Example: if the
    // preference is true but the permission was revoked, update yields false.
    mChecked = MobileShopPrefs.getBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true)
        && checkLocationPermission();
  }

  @Override
  public int getCheckboxState() {
    return mChecked ? CHECK_CHECKED : CHECK_UNCHECKED;
  }

}
