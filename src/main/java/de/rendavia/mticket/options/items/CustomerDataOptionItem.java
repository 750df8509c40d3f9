/*
 * Option item, shown only for USER_PASSWORD login, that opens the customer data screen. onAction
 * requires a RenteroActivity host and creates a CustomerDataFragment targeted at the option
 * fragment with request code 1. The new fragment replaces the current one in the activity's
 * fragment manager instead of being added on top.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

public class CustomerDataOptionItem extends BaseOptionItem {

  public static final int REQUEST_CODE_INFO_CHILD = 1;

  public CustomerDataOptionItem(final Context context) {
    super(context, context.getString(R.string.rentero_option_customer_data), null);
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
    final CustomerDataFragment customerData = new CustomerDataFragment();
    customerData.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
    // Replaces the current fragment, while the credentials and credit items add theirs.
    activity.getEosFragmentManager().replaceFragment(customerData, CustomerDataFragment.TAG);
  }
}
