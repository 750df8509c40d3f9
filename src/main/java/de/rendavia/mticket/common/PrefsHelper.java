/*
 * Adds no members to MobileShopPrefs; the app's preference reads and writes go through this class.
 */
package de.rendavia.mticket.common;

import de.rendavia.android.libesp.MobileShopPrefs;

public final class PrefsHelper extends MobileShopPrefs {

}
