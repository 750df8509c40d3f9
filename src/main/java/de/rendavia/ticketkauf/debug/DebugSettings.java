package de.rendavia.ticketkauf.debug;

/**
 * Debug settings of the debug options screen: the XDEBUG session cookie sent with requests.
 */
public final class DebugSettings {

    public static boolean xdebugEnabled;
    public static String xdebugSessionName;

    private DebugSettings() {
    }
}
