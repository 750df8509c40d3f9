/*
 * Base class for entries in an options list. It holds a context, a name, an optional description
 * and an optional icon name. Subclasses must implement onAction, which receives the hosting option
 * fragment. The other hooks have defaults a subclass may override: no checked state, visible for
 * every auth type, and an update that does nothing.
 */
package de.rendavia.mticket.options.items;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.ui.util.UiUtils;

public abstract class BaseOptionItem {

  /**
   * Return values of getCheckboxState: CHECK_NONE is the default for items without a checked
   * state, and the other two report that state.
   */
  public static final int CHECK_NONE = 0;
  public static final int CHECK_UNCHECKED = 1;
  public static final int CHECK_CHECKED = 2;

  /**
   * The name of this option
   */
  protected CharSequence name;
  /**
   * An optional description
   */
  protected CharSequence description;

  /**
   * An optional icon, which is identified by its drawable name.
   */
  protected String icon;

  private Context mContext;

  public BaseOptionItem(final Context context) {
    this.mContext = context;
  }

  public BaseOptionItem(final Context context, final CharSequence name, final CharSequence description) {
    this.mContext = context;
    this.name = name;
    this.description = description;
  }

  public Context getContext() {
    return mContext;
  }

  public void setName(CharSequence name) {
    this.name = name;
  }

  public CharSequence getName() {
    return name;
  }

  public void setDescription(final CharSequence description) {
    this.description = description;
  }

  public CharSequence getDescription() {
    return description;
  }

  public void setIcon(final String icon) {
    this.icon = icon;
  }

  /**
   * Both a null and an empty icon name count as no icon.
   */
  public boolean hasIcon() {
    return (icon != null && icon.length() > 0);
  }

  public String getIcon() {
    return icon;
  }

  public int getCheckboxState() {
    return CHECK_NONE;
  }

  public boolean isVisible(MobileShopAuthType authType) {
    return true;
  }

  public void update() {

  }

  /**
   * Resolves the stored icon name to a drawable through UiUtils, so callers can test hasIcon
   * first.
   */
  public Drawable getIconDrawable() {
    return UiUtils.getDrawableByName(mContext, icon);
  }

  public abstract void onAction(BaseOptionFragment fragment);

  @Override
  public String toString() {
    return "BaseOptionItem{" +
        ", name=" + name +
        ", description=" + description +
        ", icon='" + icon + '\'' +
        '}';
  }
}
