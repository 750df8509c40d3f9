package de.rendavia.mticket.model.payment;

import de.rendavia.mticket.common.ParcelUtils;

/**
 * The reply to the payment list request.
 */
public class PaymentListResult extends PaymentList {

    public static final Creator<PaymentListResult> CREATOR = ParcelUtils.jsonCreator(PaymentListResult.class);
}
