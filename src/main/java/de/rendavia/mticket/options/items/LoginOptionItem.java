/*
 * Option item that toggles between login and logout and hands the actual work to a
 * LoginOptionItemListener. The name reads logout only when the auth type is USER_PASSWORD or
 * TCONNECT and LoginHelper reports an authenticated session. onAction uses the same test to choose
 * logoutUser over loginUser. The description places the current user name, if any, above the login
 * description text.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;
import android.text.SpannableStringBuilder;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

public class LoginOptionItem extends BaseOptionItem {

  public interface LoginOptionItemListener {

    void loginUser();

    void logoutUser();

  }

  /**
   * May be null, in which case onAction does nothing. It can be replaced later through
   * setLoginItemListener.
   */
  private LoginOptionItemListener mListener;

  public LoginOptionItem(final Context context, final LoginOptionItemListener loginItemListener) {
    super(context, context.getString(R.string.rentero_option_login), null);
    mListener = loginItemListener;
  }

  @Override
  public CharSequence getDescription() {
    final SpannableStringBuilder descr = new SpannableStringBuilder();
    final MobileShopAuthType authType = LoginHelper.getAuthType(getContext());
    // Fetch text from string resources
    final String optionDescription = getContext().getString(R.string.rentero_options_login_description);
    // Get current user on different authentication types
    String user = null;
    // For USER_PASSWORD the user comes from stored credentials, and only when some exist; TCONNECT
    // has its own user name, and other auth types show no user.
    if (authType == MobileShopAuthType.USER_PASSWORD) {
      if (LoginHelper.hasCredentials(getContext())) {
        user = LoginHelper.getStoredUsername(getContext());
      }
    } else if (authType == MobileShopAuthType.TCONNECT) {
      user = LoginHelper.getTconnectUsername(getContext());
    }
    // Build and return description string
    if (user != null) {
      descr.append(user);
    }
    // Example: user "u1" and description "Text" give "u1\n\nText", no user gives just "Text", and
    // an empty resource text leaves only the user name.
    if (optionDescription.length() > 0) {
      if (descr.length() > 0) {
        descr.append("\n\n");
      }
      descr.append(optionDescription);
    }
    return descr;
  }

  public void setLoginItemListener(final LoginOptionItemListener listener) {
    mListener = listener;
  }

  @Override
  public String getName() {
    // Same test as in onAction, so the shown label and the action taken stay in step.
    if ((LoginHelper.getAuthType(getContext()) == MobileShopAuthType.USER_PASSWORD
        || LoginHelper.getAuthType(getContext()) == MobileShopAuthType.TCONNECT)
        && LoginHelper.isAuthenticated(getContext())) {
      return getContext().getString(R.string.logout);
    } else {
      return getContext().getString(R.string.login);
    }
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    MobileShopAuthType authType = LoginHelper.getAuthType(getContext());
    if (mListener != null) {
      // Logout only when the item shows "logout" (getName also asks for an authenticated session).
      if ((authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.TCONNECT)
          && LoginHelper.isAuthenticated(getContext())) {
        mListener.logoutUser();
      } else {
        mListener.loginUser();
      }
    }
  }

}
