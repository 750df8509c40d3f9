/*
 * Option item, shown only for USER_PASSWORD login, that opens the password change screen. onAction
 * requires a RenteroActivity host. It creates a PasswordChangeFragment whose target is the option
 * fragment with request code 2, then adds it through the activity's fragment manager under the
 * fragment's TAG.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.passwordchange.PasswordChangeFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

public class CredentialsChangeOptionItem extends BaseOptionItem {

  public static final int REQUEST_CODE_INFO_CHILD = 2;

  public CredentialsChangeOptionItem(final Context context) {
    super(context, context.getString(R.string.rentero_option_credentials), null);
  }

  @Override
  public boolean isVisible(MobileShopAuthType authType) {
    return authType == MobileShopAuthType.USER_PASSWORD;
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    // The fragment manager comes from RenteroActivity, so any other host fails fast.
    if (!(fragment.getActivity() instanceof RenteroActivity)) {
      throw new IllegalStateException("couldn't perform Action without RenteroActivity");
    }
    final RenteroActivity activity = (RenteroActivity) fragment.getActivity();
    final PasswordChangeFragment passwordChange = new PasswordChangeFragment();
    // With the option fragment as target and REQUEST_CODE_INFO_CHILD as code, the option fragment
    // can identify the result this screen sends back.
    passwordChange.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
    activity.getEosFragmentManager().addFragment(passwordChange, null, true, PasswordChangeFragment.TAG);
  }
}
