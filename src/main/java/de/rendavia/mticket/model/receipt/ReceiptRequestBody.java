package de.rendavia.mticket.model.receipt;

import java.util.ArrayList;

/**
 * Asks for the receipts of purchases, sent to the e-mail address if one is given.
 */
public class ReceiptRequestBody {

    private String email;
    private ArrayList<String> purchase_ids;

    public ReceiptRequestBody() {
    }

    public ReceiptRequestBody(String email) {
        this.email = email;
    }

    public void setPurchaseIds(ArrayList<String> purchaseIds) {
        this.purchase_ids = purchaseIds;
    }
}
