package de.rendavia.mticket.options.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.rendavia.mticket.options.BaseOptionFragment;

/**
 * Opens the app's page in the app store (its address).
 */
public class PlayStoreOptionItem extends BaseOptionItemUrl {

  public PlayStoreOptionItem(final Context context) {
    super(context);
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }
}
