/*
 * Option item, visible for USER_PASSWORD and TCONNECT login, that opens the customer credit
 * screen. onAction requires a RenteroActivity host. It creates a CustomerCreditFragment targeted
 * at the option fragment with request code 2, then adds it through the activity's fragment manager
 * under its TAG.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.credit.CustomerCreditFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

public class CustomerCreditOptionItem extends BaseOptionItem {

  /**
   * Request code passed to setTargetFragment. Its value equals
   * CredentialsChangeOptionItem.REQUEST_CODE_INFO_CHILD.
   */
  public static final int REQUEST_CODE_INFO_CHILD = 2;

  public CustomerCreditOptionItem(final Context context) {
    super(context, context.getString(R.string.rentero_option_customer_credit), null);
  }

  @Override
  public boolean isVisible(MobileShopAuthType authType) {
    // Unlike the other items here, this one also stays visible for TCONNECT login.
    return authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.TCONNECT;
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    // The fragment manager comes from RenteroActivity, so any other host fails fast.
    if (!(fragment.getActivity() instanceof RenteroActivity)) {
      throw new IllegalStateException("couldn't perform Action without RenteroActivity");
    }
    final RenteroActivity activity = (RenteroActivity) fragment.getActivity();
    final CustomerCreditFragment customerCredit = new CustomerCreditFragment();
    customerCredit.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
    activity.getEosFragmentManager().addFragment(customerCredit, null, true,
        CustomerCreditFragment.TAG);
  }

}
