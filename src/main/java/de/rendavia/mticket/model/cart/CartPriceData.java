package de.rendavia.mticket.model.cart;

import com.google.gson.JsonObject;

import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.product.CartLine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The cart: its products (tickets) and vouchers. In the shop's reply also the total, the price
 * info, the summary lines and the items (errors) the shop reports.
 */
public class CartPriceData {

    private List<TicketParameters> tickets = new ArrayList<>();
    private List<CartVoucher> vouchers = new ArrayList<>();
    private boolean anonymous_confirmed;
    private Total total;
    private JsonObject price_info;
    private JsonObject cart_info;
    private LineContainer lines;
    private Summary summary;
    private List<BuyItem> items;
    private List<BuyItem> selections;

    /** The total price. */
    public static class Total {
        private BigDecimal amount;
        private String currency;

        public BigDecimal getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }
    }

    /** The summary lines the shop shows for the cart, with their items. */
    public static class LineContainer {
        private List<CartLine> lines = new ArrayList<>();
        private List<BuyItem> items = new ArrayList<>();

        public List<CartLine> getLines() {
            return lines;
        }

        public List<BuyItem> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return lines == null || lines.isEmpty();
        }
    }

    /** The cart's own errors (not of a product). */
    public static class Summary {
        private List<BuyItem> errors;

        public List<BuyItem> getErrors() {
            return errors;
        }
    }

    public List<TicketParameters> getTickets() {
        return tickets;
    }

    public void setTickets(List<TicketParameters> tickets) {
        this.tickets = tickets;
    }

    /** The product with this guid, or null. */
    public TicketParameters getCartProduct(String guid) {
        for (TicketParameters ticket : tickets) {
            if (guid != null && guid.equals(ticket.getGuid())) {
                return ticket;
            }
        }
        return null;
    }

    /** Adds the product, or replaces the one with its guid. */
    public void putCartProduct(TicketParameters product) {
        removeCartProduct(product.getGuid());
        tickets.add(product);
    }

    public void removeCartProduct(String guid) {
        for (Iterator<TicketParameters> it = tickets.iterator(); it.hasNext(); ) {
            if (guid != null && guid.equals(it.next().getGuid())) {
                it.remove();
            }
        }
    }

    public boolean hasVouchers() {
        return vouchers != null && !vouchers.isEmpty();
    }

    public List<CartVoucher> getVouchers() {
        return vouchers;
    }

    public void setVouchers(List<CartVoucher> vouchers) {
        this.vouchers = vouchers;
    }

    /** The vouchers as the shop checked them. */
    public List<CartVoucher> getVoucherState() {
        return vouchers;
    }

    public void setVoucherState(List<CartVoucher> vouchers) {
        this.vouchers = vouchers;
    }

    public boolean isAnonymousConfirmed() {
        return anonymous_confirmed;
    }

    public Total getTotal() {
        return total;
    }

    public JsonObject getPriceInfo() {
        return price_info;
    }

    public void setPriceInfo(JsonObject priceInfo) {
        this.price_info = priceInfo;
    }

    /** The shop's data of the priced cart that the purchase sends back. */
    public JsonObject getCartInfo() {
        return cart_info;
    }

    public LineContainer getLineContainer() {
        return lines;
    }

    public Summary getSummary() {
        return summary;
    }

    public List<BuyItem> getItems() {
        return items;
    }

    public boolean hasSelections() {
        return selections != null && !selections.isEmpty();
    }

    public List<BuyItem> getSelections() {
        return selections;
    }

    /** Empties the cart. */
    public void clearData() {
        tickets.clear();
        vouchers = new ArrayList<>();
        price_info = null;
        lines = null;
        items = null;
        selections = null;
    }
}
