package de.rendavia.mticket.model.payment;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.item.BuyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply to adding a payment method: the added method and the new list, a payment page to
 * open first, or messages (error: the method was not added).
 */
public class PaymentAddResponse extends PaymentList {

    private Payment payment;
    private BrowserData redirect;
    private List<BuyItem> messages;
    private boolean error;
    private List<BuyItem> field_errors;

    public static final Creator<PaymentAddResponse> CREATOR = ParcelUtils.jsonCreator(PaymentAddResponse.class);

    public Payment getPayment() {
        return payment;
    }

    public boolean needsRedirect() {
        return redirect != null;
    }

    public BrowserData getRedirect() {
        return redirect;
    }

    public boolean hasMessages() {
        return messages != null && !messages.isEmpty();
    }

    public List<BuyItem> getItems() {
        return messages != null ? messages : new ArrayList<BuyItem>();
    }

    public boolean hasFieldErrors() {
        return field_errors != null && !field_errors.isEmpty();
    }

    public List<BuyItem> getFieldErrors() {
        return field_errors;
    }

    public boolean isError() {
        return error;
    }
}
