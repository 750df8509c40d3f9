package de.rendavia.mticket.model.payment;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds a payment method: its id and the parameters (done_url, cancel_url, magnes_guid, the
 * values of its fields).
 */
public class PaymentAddBody implements Parcelable {

    private String id;
    private Map<String, String> params;

    public PaymentAddBody(String id) {
        this(id, new HashMap<String, String>());
    }

    public PaymentAddBody(String id, Map<String, String> params) {
        this.id = id;
        this.params = params;
    }

    /** The done URL the payment page returns to, or null. */
    public Uri getUri() {
        String done = params == null ? null : params.get("done_url");
        return done == null ? null : Uri.parse(done);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<PaymentAddBody> CREATOR = ParcelUtils.jsonCreator(PaymentAddBody.class);
}
