package de.rendavia.mticket.common;

import de.rendavia.android.libesp.MobileShopSession;

/**
 * The session's listener registration under the library's name (as LoginHelper).
 */
public final class SessionListenerHelper extends MobileShopSession {

}
