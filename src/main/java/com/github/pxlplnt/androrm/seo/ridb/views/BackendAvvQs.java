/*
 * The AVV's second shop backend, "avv-qs", defined the same way as "avv-live" but with its own id,
 * URL resource, label and fixed key strings.
 */
package com.github.pxlplnt.androrm.seo.ridb.views;

import de.rendavia.mticket.backend.Backend;
import de.rentero.mobile.android.R;

/**
 * The AVV shop backend "avv-qs"; its base URL is the setting rentero_url_avv_qs.
 */
public final class BackendAvvQs extends Backend {

    public BackendAvvQs() {
        // Same name list as "avv-live"; only the id, the URL resource and the "AVV QS" label set
        // it apart.
        super("avv-qs", R.string.rentero_url_avv_qs, "AVV QS", "Europe/Berlin",
                "product_list", "dashboard", "customer_data", "change_credentials", "favorites", "vouchers",
                "anonymous_purchase", "ticket_signature_check", "request_receipt", "buy_again", "screen_brightness",
                "credit_tickets", "payment_removable");
    }

    @Override
    public String getSignatureKey() {
        return "avv-qs-sign-q3Ls8vB1zX6cY0dF";
    }

    @Override
    public String getCipherSecret() {
        return "avv-qs-cat-q3Ls8vB1";
    }
}
