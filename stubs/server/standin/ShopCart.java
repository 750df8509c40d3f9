package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The shop stand-in's cart (cart): each ticket is priced from the catalogue by its form values,
 * the price of its zones times its quantity, for a validity date within the days its form offers,
 * less what a known voucher (stubs/data/rentero/vouchers.json: code to product and amount off)
 * takes off each ticket of its product. The reply carries the priced tickets, the known vouchers
 * (valid, i.e. held for the caller's cart, only for a signed-in or anonymous caller),
 * the errors (of a field, of a ticket, of the cart: an unknown voucher), the total and the
 * summary lines (each ticket, the vouchers, the total, the payment choice). The purchase (buy)
 * issues the tickets into ShopTickets, which the next sync then lists, and sends them whole.
 */
final class ShopCart {

    static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ShopServer shop;
    private final JsonObject vouchers;

    ShopCart(ShopServer shop) throws IOException {
        this.shop = shop;
        this.vouchers = ShopServer.read("vouchers.json", JsonObject.class);
        shop.register("cart", this::cart);
        shop.register("buy", this::buy);
    }

    private JsonObject cart(ShopServer.Call call) {
        JsonObject cart = price(call, call.body.has("cart") ? call.body.getAsJsonObject("cart") : new JsonObject());
        JsonObject reply = new JsonObject();
        reply.add("cart", cart);
        reply.add("identity", call.body.get("identity"));
        reply.add("request_info", call.body.has("request_info") ? call.body.get("request_info") : new JsonObject());
        reply.add("payment_methods", shop.payments.methods(call.user));
        return reply;
    }

    /**
     * Prices the cart again (the summary's tickets, if it sent any); a cart that costs something is
     * paid through ShopPayments; then each ticket is issued as often as its quantity.
     */
    private JsonObject buy(ShopServer.Call call) throws ShopServer.ShopError {
        if (call.user == null && !call.anonymous) {
            call.requireUser();
        }
        JsonObject request = call.body.has("cart") ? call.body.getAsJsonObject("cart").deepCopy() : new JsonObject();
        if (array(call.body, "tickets").size() > 0) {
            request.add("tickets", call.body.get("tickets"));
        }
        JsonObject cart = price(call, request);
        JsonArray errors = cart.getAsJsonObject("summary").getAsJsonArray("errors");
        for (JsonElement t : cart.getAsJsonArray("tickets")) {
            errors.addAll(t.getAsJsonObject().getAsJsonArray("errors"));
        }
        if (cart.getAsJsonArray("tickets").size() == 0) {
            errors.add(item("Der Warenkorb ist leer.", null, null));
        }
        JsonObject reply = new JsonObject();
        if (errors.size() > 0) {
            reply.add("errors", errors);
            return reply;
        }
        BigDecimal total = cart.getAsJsonObject("total").get("amount").getAsBigDecimal();
        if (total.signum() > 0) {
            JsonObject payment = call.body.has("payment_method") ? call.body.getAsJsonObject("payment_method") : new JsonObject();
            JsonObject redirect = shop.payments.charge(call, text(payment, "id", ""), total,
                    call.backend + "|" + call.user + "|" + ShopCatalogue.sha1(request.toString()));
            if (redirect != null) {
                reply.add("redirect", redirect);
                return reply;
            }
        }
        JsonObject tickets = new JsonObject();
        String last = null;
        for (JsonElement e : cart.getAsJsonArray("tickets")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject product = shop.catalogue.product(t.get("product_id").getAsInt());
            long begin = validFrom(product, t.has("fields") ? t.getAsJsonObject("fields") : new JsonObject()).atZone(ZONE).toInstant().toEpochMilli();
            for (int i = 0; i < t.get("quantity").getAsInt(); i++) {
                JsonObject ticket = shop.tickets.issue(call, product.get("id").getAsInt(), t.get("zones").getAsString(), begin, product.get("hours").getAsLong());
                last = ticket.get("purchase_id").getAsString();
                tickets.add(last, ticket);
            }
        }
        JsonObject data = new JsonObject();
        data.add("tickets", tickets);
        reply.add("data", data);
        JsonObject receipt = new JsonObject();
        receipt.addProperty("success", true);
        receipt.addProperty("ticket", last);
        reply.add("receipt", receipt);
        reply.add("credit", shop.tickets.credits(call.user));
        return reply;
    }

    /** The cart priced for the caller; its total amount stays unset while a ticket has errors. */
    JsonObject price(ShopServer.Call call, JsonObject request) {
        JsonArray valid = new JsonArray();
        JsonArray errors = new JsonArray();
        JsonArray lines = new JsonArray();
        for (JsonElement v : array(request, "vouchers")) {
            String code = v.getAsJsonObject().get("code").getAsString().trim().toUpperCase(Locale.ROOT);
            JsonObject voucher = vouchers.getAsJsonObject(code);
            if (voucher == null) {
                errors.add(item("Der Gutschein " + code + " ist ungültig.", null, null));
            } else {
                JsonObject state = new JsonObject();
                state.addProperty("code", code);
                // valid: held for the caller's cart, which only a signed-in or anonymous caller has
                state.addProperty("valid", call.user != null || call.anonymous);
                JsonObject product = new JsonObject();
                product.add("product_id", voucher.get("product_id"));
                JsonArray products = new JsonArray();
                products.add(product);
                state.add("products", products);
                valid.add(state);
            }
        }
        // each voucher's line: what it took off all the tickets of its product
        Map<String, BigDecimal> taken = new HashMap<>();
        JsonArray ticketLines = new JsonArray();
        JsonArray tickets = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        boolean priced = true;
        for (JsonElement e : array(request, "tickets")) {
            JsonObject ticket = ticket(call, e.getAsJsonObject(), valid, taken);
            tickets.add(ticket);
            if (ticket.has("price")) {
                total = total.add(ticket.get("price").getAsBigDecimal());
                JsonObject p = shop.catalogue.product(ticket.get("product_id").getAsInt());
                ticketLines.add(line(p.get("id").getAsInt(), display("ticket", ticket.get("quantity").getAsInt() + " × " + p.get("name").getAsString()
                        + ", Preisstufe " + ticket.get("zones").getAsString(), money(ticket.get("price").getAsBigDecimal()))));
            } else {
                priced = false;
            }
        }
        for (JsonElement v : valid) {
            String code = v.getAsJsonObject().get("code").getAsString();
            lines.add(line(0, display("voucher", "Gutschein " + code, "-" + money(taken.getOrDefault(code, BigDecimal.ZERO)))));
        }
        lines.addAll(ticketLines);
        JsonObject cart = new JsonObject();
        cart.add("tickets", tickets);
        cart.add("vouchers", valid);
        JsonObject amount = new JsonObject();
        if (priced) {
            amount.addProperty("amount", total.toPlainString());
        }
        amount.addProperty("currency", "EUR");
        cart.add("total", amount);
        JsonObject summary = new JsonObject();
        summary.add("errors", errors);
        cart.add("summary", summary);
        if (priced && tickets.size() > 0) {
            lines.add(line(0, display("total", "Gesamt", money(total))));
            JsonObject payment = new JsonObject();
            payment.addProperty("type", "payment");
            payment.addProperty("name", "payment_choice");
            payment.addProperty("group", "payment_method");
            payment.addProperty("label", "Zahlungsart");
            lines.add(line(0, payment));
        }
        JsonObject container = new JsonObject();
        container.add("lines", lines);
        container.add("items", new JsonArray());
        cart.add("lines", container);
        return cart;
    }

    /** The ticket with its price (or errors); zones and quantity as priced. */
    private JsonObject ticket(ShopServer.Call call, JsonObject request, JsonArray vouchers, Map<String, BigDecimal> taken) {
        JsonObject ticket = request.deepCopy();
        JsonArray errors = new JsonArray();
        JsonObject fields = request.has("fields") && request.get("fields").isJsonObject() ? request.getAsJsonObject("fields") : new JsonObject();
        int id = request.get("product_id").getAsInt();
        JsonObject product = shop.catalogue.product(id);
        if (product == null) {
            errors.add(item("Dieses Ticket wird nicht verkauft.", null, null));
        } else {
            if (call.anonymous && product.has("needs_authentication") && product.get("needs_authentication").getAsBoolean()) {
                errors.add(item("Dieses Ticket gibt es nur mit Kundenkonto.", null, null));
            }
            String zones = text(fields, "zones", "1");
            JsonElement base = product.getAsJsonObject("prices").get(zones);
            if (base == null) {
                errors.add(item("Diese Preisstufe gibt es nicht.", "fields", "zones"));
            }
            int quantity = 1;
            if (hasElement(product, "quantity")) {
                try {
                    quantity = Integer.parseInt(text(fields, "quantity", "1"));
                } catch (NumberFormatException e) {
                    quantity = 0;
                }
                if (quantity < 1 || quantity > 10) {
                    errors.add(item("Es sind ein bis zehn Tickets möglich.", "fields", "quantity"));
                }
            }
            if (validFrom(product, fields) == null) {
                errors.add(item("An diesem Tag ist das Ticket nicht erhältlich.", "fields", "validation_date"));
            }
            if (errors.size() == 0) {
                BigDecimal price = base.getAsBigDecimal();
                for (JsonElement v : vouchers) {
                    JsonObject voucher = this.vouchers.getAsJsonObject(v.getAsJsonObject().get("code").getAsString());
                    if (voucher.get("product_id").getAsInt() == id) {
                        BigDecimal before = price;
                        price = price.subtract(voucher.get("off").getAsBigDecimal()).max(BigDecimal.ZERO);
                        taken.merge(v.getAsJsonObject().get("code").getAsString(), before.subtract(price).multiply(new BigDecimal(quantity)), BigDecimal::add);
                    }
                }
                ticket.addProperty("price", price.multiply(new BigDecimal(quantity)).toPlainString());
                ticket.addProperty("zones", zones);
                ticket.addProperty("quantity", quantity);
            }
        }
        ticket.addProperty("currency", "EUR");
        ticket.addProperty("currency_symbol", "€");
        ticket.add("errors", errors);
        return ticket;
    }

    /**
     * When the ticket becomes valid: the form's validation_date, which must lie between today and
     * the days the form offers; now for a product without one. Null for a day outside.
     */
    LocalDateTime validFrom(JsonObject product, JsonObject fields) {
        if (!hasElement(product, "validation_date")) {
            return LocalDateTime.now(ZONE);
        }
        int days = shop.catalogue.element("validation_date").getAsJsonObject("json").get("days").getAsInt();
        LocalDate today = LocalDate.now(ZONE);
        try {
            String value = text(fields, "validation_date", null);
            LocalDateTime from = value == null ? LocalDateTime.now(ZONE) : LocalDateTime.parse(value, DATE);
            return from.toLocalDate().isBefore(today) || from.toLocalDate().isAfter(today.plusDays(days)) ? null : from;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static boolean hasElement(JsonObject product, String name) {
        for (JsonElement e : product.getAsJsonArray("elements")) {
            if (e.getAsString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    static JsonArray array(JsonObject object, String member) {
        return object.has(member) && object.get(member).isJsonArray() ? object.getAsJsonArray(member) : new JsonArray();
    }

    static String text(JsonObject object, String member, String fallback) {
        return object.has(member) && object.get(member).isJsonPrimitive() ? object.get(member).getAsString() : fallback;
    }

    /** An item the app shows: on the field named by group and field, else as a message. */
    static JsonObject item(String message, String group, String field) {
        JsonObject item = new JsonObject();
        item.addProperty("message", message);
        item.addProperty("group", group);
        item.addProperty("field", field);
        return item;
    }

    static String money(BigDecimal amount) {
        return String.format(Locale.GERMANY, "%.2f €", amount);
    }

    private static JsonObject display(String name, String label, String text) {
        JsonObject element = new JsonObject();
        element.addProperty("type", "display");
        element.addProperty("name", name);
        element.addProperty("group", "summary");
        element.addProperty("label", label);
        JsonObject content = new JsonObject();
        content.addProperty("type", "summary_item");
        content.addProperty("text", text);
        element.add("content", content);
        return element;
    }

    private static JsonObject line(int productId, JsonObject element) {
        JsonObject line = new JsonObject();
        line.addProperty("product_id", productId);
        JsonArray elements = new JsonArray();
        elements.add(element);
        line.add("elements", elements);
        return line;
    }
}
