/*
 * Carries the shop's reply to a purchase. No setter or constructor assigns the fields, so they are
 * only ever filled from outside the class. Each has/is method tests whether one part of the reply
 * is present. The list getters turn a missing list into an empty one, so callers can loop without
 * checking for null.
 */
package de.rendavia.mticket.model.buy;

import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.customer.BalanceInfo;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.ticket.Ticket2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The shop's answer to a purchase: a payment page to open, a payment to complete, errors,
 * warnings and notices, a changed product, missing customer data, or the receipt with the
 * tickets (data) and the customer's credit list.
 */
public class ProductBuyInfo {

    private Data data;
    private BrowserData redirect;
    private Payment payment;
    private List<BuyItem> errors;
    private List<BuyItem> warnings;
    private List<BuyItem> notices;
    private Product product;
    private List<BuyItem> missing_customer_data;
    private BalanceInfo balance;
    private Receipt receipt;
    /**
     * The credit package's Ticket2 is fully qualified because the imported Ticket2 from the ticket
     * package, used by Data, already takes the short name.
     */
    private List<de.rendavia.mticket.model.credit.Ticket2> credit;

    public Data getData() {
        return data;
    }

    public static class Data {

        private Map<String, Ticket2> tickets;

        /**
         * Returned as stored, so this may be null, unlike the list getters of the outer class.
         */
        public Map<String, Ticket2> getTickets() {
            return tickets;
        }
    }

    /** The purchase went through; ticket: the purchase id of the new ticket, if any. */
    public static class Receipt {
        private boolean success;
        private String ticket;

        public boolean isSuccess() {
            return success;
        }

        public String getTicket() {
            return ticket;
        }
    }

    /**
     * True exactly when getBrowserData returns non-null.
     */
    public boolean isBrowserRedirect() {
        return redirect != null;
    }

    public BrowserData getBrowserData() {
        return redirect;
    }

    public Payment getPayment() {
        return payment;
    }

    /**
     * A list that is present but empty counts as no errors, the same as a missing one;
     * hasWarnings, hasNotices and isCustomerDataMissing follow the same rule.
     */
    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    public List<BuyItem> getErrors() {
        // When there are no errors this is a new list on each call, so adding to it does not
        // change this reply.
        return list(errors);
    }

    public boolean hasWarnings() {
        return warnings != null && !warnings.isEmpty();
    }

    public List<BuyItem> getWarnings() {
        return list(warnings);
    }

    public boolean hasNotices() {
        return notices != null && !notices.isEmpty();
    }

    public List<BuyItem> getNotices() {
        return list(notices);
    }

    public boolean hasProduct() {
        return product != null;
    }

    public Product getProduct() {
        return product;
    }

    public boolean isCustomerDataMissing() {
        return missing_customer_data != null && !missing_customer_data.isEmpty();
    }

    public List<BuyItem> getMissingCustomerData() {
        return list(missing_customer_data);
    }

    public BalanceInfo getBalanceData() {
        return balance;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    /** The customer's credit tickets after the purchase. */
    public List<de.rendavia.mticket.model.credit.Ticket2> getTickets() {
        // Builds a new empty list on each call when there is no credit, so changes to that result
        // are not kept.
        return credit != null ? credit : new ArrayList<de.rendavia.mticket.model.credit.Ticket2>();
    }

    /**
     * Shared by the BuyItem list getters.
     */
    private static List<BuyItem> list(List<BuyItem> items) {
        return items != null ? items : new ArrayList<BuyItem>();
    }
}
