package de.rendavia.mticket.fragment;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * The screen a purchase runs from, as ErrorRetryDialog tells it of a failed purchase request.
 */
public interface CheckoutHost {

    /** The purchase request failed; the purchase is no longer running. */
    void onPurchaseCancelled();

    /** An error the retry dialog does not handle. */
    void onRequestError(HttpResponseStatus status);

    /** The user wants to send the purchase again. */
    void onBuyRetry();

    /** The user gave up: the cart is dropped. */
    void onCartCleared();
}
