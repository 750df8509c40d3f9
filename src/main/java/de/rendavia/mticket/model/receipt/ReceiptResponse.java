package de.rendavia.mticket.model.receipt;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's answer to a receipt request, one item per purchase.
 */
public class ReceiptResponse {

    private List<ReceiptItem> items;

    public List<ReceiptItem> getItems() {
        return items != null ? items : new ArrayList<ReceiptItem>();
    }
}
