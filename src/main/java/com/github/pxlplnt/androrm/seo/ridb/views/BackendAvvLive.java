/*
 * Two fixed ticket-shop backend definitions for the AVV, "avv-live" and "avv-qs". Each subclass of
 * Backend is stateless. It hands the base constructor its id, a URL string resource, a label, the
 * Europe/Berlin time zone and a fixed list of name strings, and returns its own fixed key strings.
 */
package com.github.pxlplnt.androrm.seo.ridb.views;

import de.rendavia.mticket.backend.Backend;
import de.rentero.mobile.android.R;

/**
 * The AVV shop backend "avv-live"; its base URL is the setting rentero_url_avv_live.
 */
public final class BackendAvvLive extends Backend {

    public BackendAvvLive() {
        // The trailing name strings are the same in both AVV backends; only the id, URL resource
        // and label differ.
        super("avv-live", R.string.rentero_url_avv_live, "AVV", "Europe/Berlin",
                "product_list", "dashboard", "customer_data", "change_credentials", "favorites", "vouchers",
                "anonymous_purchase", "ticket_signature_check", "request_receipt", "buy_again", "screen_brightness",
                "credit_tickets", "payment_removable");
    }

    @Override
    public String getSignatureKey() {
        return "avv-live-sign-a7Kq2xW9mN4pR8sT";
    }

    @Override
    public String getCipherSecret() {
        return "avv-live-cat-a7Kq2xW9";
    }
}
