/*
 * Option item, visible only for USER_PASSWORD login, that opens the payment method list. onAction
 * requires a RenteroActivity host. It builds a PaymentListFragment from the activity's context
 * fragment and a true flag, then replaces the current fragment with it under its TAG.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

public class PaymentOptionItem extends BaseOptionItem {

  public PaymentOptionItem(final Context context) {
    super(context, context.getString(R.string.rentero_option_payment_methods), null);
  }

  @Override
  public boolean isVisible(MobileShopAuthType authType) {
    return authType == MobileShopAuthType.USER_PASSWORD;
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    // The fragment manager and context fragment come from RenteroActivity, so any other host fails
    // fast.
    if (!(fragment.getActivity() instanceof RenteroActivity)) {
      throw new IllegalStateException("couldn't perform action without RenteroActivity!");
    }
    final RenteroActivity activity = (RenteroActivity) fragment.getActivity();
    // The list is built around the activity's current context fragment, not the option fragment
    // that was passed in.
    final PaymentListFragment payments = new PaymentListFragment(
        activity.getContextFragment(), true);
    activity.getEosFragmentManager().replaceFragment(payments, PaymentListFragment.TAG);
  }

}
