package de.rendavia.mticket.model.payment;

import de.rendavia.mticket.common.ParcelUtils;

/**
 * The shop's reply about one payment method, with that method attached.
 */
public class PaymentRemoveResult extends PaymentList {

    public static final Creator<PaymentRemoveResult> CREATOR = ParcelUtils.jsonCreator(PaymentRemoveResult.class);


    private transient Payment payment;

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }
}
