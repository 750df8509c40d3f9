/*
 * Checkbox item for fingerprint confirmation, visible only for USER_PASSWORD login. It is backed
 * by the CHECKBOX_FINGERPRINT_CONFIRMATION preference, which defaults to true. getCheckboxState
 * rereads the preference into mChecked on each call, and onAction branches on that cached value.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

public class FingerprintOptionItem extends BaseOptionItem {

  private boolean mChecked;

  /**
   * The fragment given at construction. onAction calls this one, not the fragment passed to it.
   */
  private final BaseOptionFragment mFragment;

  public FingerprintOptionItem(final Context context, final BaseOptionFragment fragment) {
    super(context, context.getString(R.string.rentero_option_fingerprint), context.getString(R.string.rentero_option_fingerprint_description));
    mChecked = MobileShopPrefs.getBoolean(context, MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);
    mFragment = fragment;
  }

  @Override
  public boolean isVisible(MobileShopAuthType authType) {
    return authType == MobileShopAuthType.USER_PASSWORD;
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    // mChecked is only as fresh as the constructor or the last getCheckboxState call.
    if (mChecked) {
      MobileShopPrefs.setBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, false);
      mFragment.notifyListChanged();
    } else {
      // The preference is not written here, so turning the option on is left entirely to the
      // fragment.
      mFragment.enableFingerprint();
    }
  }

  @Override
  public int getCheckboxState() {
    mChecked = MobileShopPrefs.getBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);
    if (mChecked) {
      return CHECK_CHECKED;
    } else {
      return CHECK_UNCHECKED;
    }
  }

}
