package de.rendavia.mticket.analytics;

import de.rendavia.mticket.tracking.TrackerRegistry;

/**
 * Payment in the device's browser: it is there on every device (code 0, see
 * PaymentAvailabilityChecker), and each redirect to it is tracked.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    public static int getAvailabilityCode() {
        return 0;
    }

    public static void trackRedirect() {
        TrackerRegistry.getInstance().trackButtonEvent("payment.browserRedirect");
    }
}
