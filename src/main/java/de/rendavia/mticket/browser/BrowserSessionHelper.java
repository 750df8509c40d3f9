package de.rendavia.mticket.browser;

import de.rendavia.mticket.check.ClassAvailability;

import java.util.UUID;

/**
 * The payment provider's device session ("magnes"): its id (magnes_guid) goes with a payment that
 * asks for it. The method is available only with the provider's risk component in the app.
 */
public final class BrowserSessionHelper {

    private static final String RISK_COMPONENT = "com.paypal.android.lib.riskcomponent.RiskComponent";

    private static String magnesGuid;

    private BrowserSessionHelper() {
    }

    /** 0: available, 3: the feature (risk component) is missing. */
    public static int getAvailabilityCode() {
        return ClassAvailability.isAvailable(RISK_COMPONENT) ? 0 : 3;
    }

    public static synchronized void init() {
        if (magnesGuid == null) {
            magnesGuid = UUID.randomUUID().toString();
        }
    }

    public static synchronized String getMagnesGuid() {
        return magnesGuid;
    }

    /** A new session for the next payment page. */
    public static synchronized void startSession() {
        magnesGuid = UUID.randomUUID().toString();
    }

    public static synchronized void clearSession() {
        magnesGuid = null;
    }
}
