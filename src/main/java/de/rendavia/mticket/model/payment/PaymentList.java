/*
 * Wraps the payment list of a reply and sends it through a Parcel as JSON via ParcelUtils, with
 * CREATOR built by the same helper for this class.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;

import java.util.List;

/**
 * The customer's payment methods as a payment reply lists them.
 */
public class PaymentList implements Parcelable {

    /**
     * Never initialised here, so getPayments can return null rather than an empty list.
     */
    private List<Payment> payments;

    public List<Payment> getPayments() {
        return payments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<PaymentList> CREATOR = ParcelUtils.jsonCreator(PaymentList.class);
}
