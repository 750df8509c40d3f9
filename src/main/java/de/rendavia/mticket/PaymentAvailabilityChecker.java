package de.rendavia.mticket;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import de.rendavia.mticket.analytics.AnalyticsHelper;
import de.rendavia.mticket.browser.BrowserSessionHelper;
import de.rentero.mobile.android.R;

import java.util.List;
import java.util.Map;

/**
 * Checks if specified payment methods are available.
 */
public final class PaymentAvailabilityChecker {

    /**
     * Keyed by payment method ID. Entries stay until clearCache(), so a helper's code is read once
     * per method and later changes are not seen.
     */
    private final Map<String, Integer> availabilityCache = new ArrayMap<>();

    private final Context context;
    private int messageResId;

    /**
     * Construct with context.
     *
     * @param context the context used internally
     */
    public PaymentAvailabilityChecker(final Context context) {
        this.context = context;
    }

    /**
     * Checks if each of the given payment providers is available for payment and updates the error message accordingly.
     *
     * @param paymentMethods a list of payment provider IDs
     * @return the availability code (1, 2 or 3) of the first unavailable payment method, or 0
     * @see #getErrorMessage()
     */
    @SuppressWarnings("WeakerAccess")
    public int checkAvailability(final List<String> paymentMethods) {
        // Reset on every call so getErrorMessage() never shows a message left over from an earlier
        // check.
        messageResId = 0;

        int availabilityCode = 0;

        if (paymentMethods != null && paymentMethods.size() > 0) {
            for (String paymentMethod : paymentMethods) {
                Integer code = availabilityCache.get(paymentMethod);
                if (code == null) {
                    if ("browser".equals(paymentMethod)) {
                        code = AnalyticsHelper.getAvailabilityCode();
                    } else if ("magnes".equals(paymentMethod)) {
                        code = BrowserSessionHelper.getAvailabilityCode();
                    } else {
                        // Unknown method IDs count as code 1 (old app) and are cached like known
                        // ones.
                        code = 1;
                    }
                    availabilityCache.put(paymentMethod, code);
                }

                // 1: old app, 2: old Android, 3: feature missing; any other code checks the next method
                switch (code) {
                    case 1:
                        messageResId = R.string.rentero_payment_not_available_old_app;
                        availabilityCode = 1;
                        break;
                    case 2:
                        messageResId = R.string.rentero_payment_not_available_old_android;
                        availabilityCode = 2;
                        break;
                    case 3:
                        // no message for the browser method
                        if ("browser".equals(paymentMethod)) {
                            // The browser method still returns 3, but getErrorMessage() then
                            // yields null.
                            messageResId = 0;
                        } else {
                            messageResId = R.string.rentero_payment_not_available_feature;
                        }
                        availabilityCode = 3;
                        break;
                    default:
                        // Skips the break below, so the next method is checked. Codes 1 to 3 end
                        // the loop at the first unavailable method.
                        continue;
                }

                break;
            }
        }

        return availabilityCode;
    }

    /**
     * Returns the error message determined in the last call to {@link #checkAvailability(List)}.
     *
     * @return the error message
     */
    public CharSequence getErrorMessage() {
        // 0 means no message, either because all methods are available or because the case has no
        // text.
        return messageResId == 0 ? null : context.getText(messageResId);
    }

    /**
     * Clears the cache.
     */
    public void clearCache() {
        availabilityCache.clear();
    }
}
