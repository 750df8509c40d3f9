/*
 * Option item, visible only for USER_PASSWORD login, that opens a TConnectListFragment. onAction
 * requires a RenteroActivity host and replaces the current fragment with a new list fragment. It
 * passes null as the tag, while the other items use their fragment's TAG.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.tconnect.TConnectListFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

public class TConnectOptionItem extends BaseOptionItem {

  public TConnectOptionItem(final Context context) {
    super(context, context.getString(R.string.rentero_option_tconnect_permissions), null);
  }

  @Override
  public boolean isVisible(MobileShopAuthType authType) {
    return authType == MobileShopAuthType.USER_PASSWORD;
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    // The fragment manager comes from RenteroActivity, so any other host fails fast.
    if (!(fragment.getActivity() instanceof RenteroActivity)) {
      throw new IllegalStateException("couldn't perform action without RenteroActivity");
    }
    final RenteroActivity activity = (RenteroActivity) fragment.getActivity();
    activity.getEosFragmentManager().replaceFragment(new TConnectListFragment(), null);
  }

}
