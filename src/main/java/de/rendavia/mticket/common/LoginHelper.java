/*
 * Adds no members to MobileShopSession; the app reaches its inherited session methods through this
 * class.
 */
package de.rendavia.mticket.common;

import de.rendavia.android.libesp.MobileShopSession;

public final class LoginHelper extends MobileShopSession {

}
