/*
 * Base for option items that act on an address. The url field is protected so that subclasses read
 * it directly in onAction.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;

/**
 * An option that opens an address.
 */
public abstract class BaseOptionItemUrl extends BaseOptionItem {

  protected String url;

  public BaseOptionItemUrl(final Context context) {
    super(context);
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
