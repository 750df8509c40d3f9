package de.rendavia.mticket.model.payment;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.item.BuyItem;

import java.util.List;

/**
 * The reply to a payment query (the parameters a provider form returned): field errors, a
 * payment page to open for the new method, or the added method.
 */
public class PaymentResponse extends PaymentList {

    private String payment_id;
    private Payment payment;
    private BrowserData redirect;
    private List<BuyItem> field_errors;

    public static final Creator<PaymentResponse> CREATOR = ParcelUtils.jsonCreator(PaymentResponse.class);

    public String getPaymentId() {
        return payment_id;
    }

    public Payment getPayment() {
        return payment;
    }

    public boolean needsRedirect() {
        return redirect != null;
    }

    public BrowserData getRedirectResponse() {
        return redirect;
    }

    public boolean hasFieldErrors() {
        return field_errors != null && !field_errors.isEmpty();
    }

    public List<BuyItem> getFieldErrors() {
        return field_errors;
    }
}
