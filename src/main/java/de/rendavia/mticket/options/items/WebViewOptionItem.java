package de.rendavia.mticket.options.items;

import android.content.Context;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.webview.plain.PlainWebFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

/**
 * Option item that opens its url in a {@link PlainWebFragment}.
 * {@link #setUrl(String)} stores the given url as an absolute url.
 */
public class WebViewOptionItem extends BaseOptionItemUrl {

  public WebViewOptionItem(final Context context) {
    super(context);
  }

  @Override
  public void setUrl(String baseUrl) {
    // Every url is stored in absolute form, whether it was given as absolute or relative.
    url = UriHelper.toAbsoluteUrl(baseUrl);
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    // The fragment manager comes from RenteroActivity, so any other host fails fast.
    if (!(fragment.getActivity() instanceof RenteroActivity)) {
      throw new IllegalStateException("Couldn't perform Action without RenteroActivity");
    }

    final RenteroActivity activity = (RenteroActivity) fragment.getActivity();
    final String headline = activity.getResources().getString(R.string.headline_information);
    // The page is always opened with the fixed information headline and the stored url.
    PlainWebFragment plainWebFragment = new PlainWebFragment(url, headline);

    // Added on top of the options screen, not replacing it.
    activity.getEosFragmentManager().addFragment(plainWebFragment, null, true, PlainWebFragment.TAG);
  }

}
