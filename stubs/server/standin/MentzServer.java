package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Mentz ticketing server under /mentz/ (products from stubs/data/mentz/products.json,
 * customers with their credits and orders from customers.json, kept in memory). JSON API, the
 * customer's token as "Authorization: Bearer":
 * <ul>
 * <li>POST api/signin {username, password}: {token, customerNumber}; 401 for a wrong login</li>
 * <li>GET api/user, api/credits ({KEY: amount}), api/orders ({orders}), api/products, api/time ({time})</li>
 * <li>POST api/purchase {items: [{sku, quantity, options}]}: paid through LogPay, {orders}</li>
 * <li>POST api/purchase/credit {sku, quantity, options}: paid with credits, {orders, credits}</li>
 * <li>POST api/credits/charge {sku, quantity}: packs of a credit product paid through LogPay, {credits}</li>
 * <li>GET api/logpay/paymentmethod: {url} of LogPay's page</li>
 * </ul>
 * Failures answer {message} (401 sign-in or token, 402 payment refused, 409 too little credit,
 * 400 bad request). Orders carry their validity (validFrom, validUntil: yyyy-MM-ddTHH:mm:ss,
 * Europe/Berlin) and a barcode: a QR code of the ticket's data, PNG in Base64. Web pages: the
 * account pages customer/account/create/, edit/ and forgotpassword/ (forms; on success a redirect
 * to ?step=verifyemail or ?step=finished), LogPay's page (MentzLogPay) and agb/.
 */
public final class MentzServer implements HttpHandler {

    static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** LogPay, which charges the customers' payment methods. */
    final MentzLogPay logPay = new MentzLogPay();
    private final String products;
    private final Map<String, JsonObject> parents = new HashMap<>();
    private final Map<String, JsonObject> children = new HashMap<>();
    private final Map<String, JsonObject> customers = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private int nextTicket = 2001;
    private int nextCustomer = 100300;

    public MentzServer() throws IOException {
        Path data = Paths.get("stubs/data/mentz");
        products = Files.readString(data.resolve("products.json"));
        for (JsonElement category : JsonParser.parseString(products).getAsJsonObject().getAsJsonArray("categories")) {
            for (JsonElement parent : category.getAsJsonObject().getAsJsonArray("products")) {
                parents.put(parent.getAsJsonObject().get("sku").getAsString(), parent.getAsJsonObject());
                for (JsonElement child : parent.getAsJsonObject().getAsJsonArray("children")) {
                    child.getAsJsonObject().add("parent", parent);
                    children.put(child.getAsJsonObject().get("sku").getAsString(), child.getAsJsonObject());
                }
            }
        }
        for (JsonElement c : JsonParser.parseString(Files.readString(data.resolve("customers.json"))).getAsJsonObject().getAsJsonArray("customers")) {
            customers.put(c.getAsJsonObject().get("username").getAsString(), c.getAsJsonObject());
        }
    }

    /** A refusal with its status and message for the customer. */
    static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/mentz/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("api/")) {
                HtdServer.reply(ex, 200, "application/json", api(ex, path.substring(4), body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject()).toString());
            } else if (path.startsWith("logpay/")) {
                HtdServer.reply(ex, 200, "text/html", logPay.page(customers.values(), EfaServer.query(ex.getRequestURI().getRawQuery())));
            } else if (path.startsWith("customer/account/")) {
                account(ex, path.substring("customer/account/".length()).replace("/", ""), EfaServer.query(body));
            } else if (path.startsWith("agb")) {
                HtdServer.reply(ex, 200, "text/html", page("AGB", "<p>Es gelten die Tarifbestimmungen und Beförderungsbedingungen des AVV. "
                        + "Tickets sind nicht übertragbar und gelten nur mit dem Gerät, auf dem sie gekauft wurden.</p>"));
            } else {
                throw new Refused(404, "Unbekannte Seite: " + path);
            }
        } catch (Refused r) {
            JsonObject error = new JsonObject();
            error.addProperty("message", r.getMessage());
            HtdServer.reply(ex, r.status, "application/json", error.toString());
        } catch (RuntimeException bad) {
            HtdServer.reply(ex, 400, "application/json", "{\"message\":\"Ungültige Anfrage.\"}");
        }
    }

    private JsonObject api(HttpExchange ex, String call, JsonObject in) throws Refused {
        JsonObject out = new JsonObject();
        switch (call) {
            case "signin" -> {
                JsonObject c = customers.get(in.get("username").getAsString());
                if (c == null || !c.get("password").getAsString().equals(in.get("password").getAsString())) {
                    throw new Refused(401, "Benutzername oder Passwort ist falsch.");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, c);
                out.addProperty("token", token);
                out.add("customerNumber", c.get("customerNumber"));
            }
            case "products" -> out = JsonParser.parseString(products).getAsJsonObject();
            case "time" -> out.addProperty("time", System.currentTimeMillis());
            case "user" -> {
                JsonObject c = customer(ex);
                for (String field : new String[] {"firstname", "lastname", "paymentMethod", "paymentLabel", "logpayErrorCode"}) {
                    out.add(field, c.get(field));
                }
            }
            case "credits" -> out = customer(ex).getAsJsonObject("credits");
            case "orders" -> {
                JsonObject c = customer(ex);
                JsonArray orders = new JsonArray();
                for (JsonElement o : c.getAsJsonArray("orders")) {
                    orders.add(listed(c, o.getAsJsonObject()));
                }
                out.add("orders", orders);
            }
            case "purchase" -> {
                JsonObject c = customer(ex);
                double total = 0;
                for (JsonElement item : in.getAsJsonArray("items")) {
                    total += child(item.getAsJsonObject()).get("price").getAsDouble() * quantity(item.getAsJsonObject());
                }
                logPay.charge(c, total);
                out.add("orders", order(c, in.getAsJsonArray("items")));
            }
            case "purchase/credit" -> {
                JsonObject c = customer(ex);
                JsonObject child = child(in);
                JsonObject info = child.getAsJsonObject("parent").getAsJsonObject("creditProductInfo");
                JsonObject credits = c.getAsJsonObject("credits");
                String key = info.get("chargeSKU").getAsString();
                int left = (credits.has(key) ? credits.get(key).getAsInt() : 0) - child.get("numCredits").getAsInt() * quantity(in);
                if (left < 0) {
                    throw new Refused(409, "Ihr Guthaben reicht nicht aus.");
                }
                credits.addProperty(key, left);
                JsonArray items = new JsonArray();
                items.add(in);
                out.add("orders", order(c, items));
                out.add("credits", credits);
            }
            case "credits/charge" -> {
                JsonObject c = customer(ex);
                JsonObject parent = parents.get(in.get("sku").getAsString());
                if (parent == null || !parent.has("creditProductInfo")) {
                    throw new Refused(400, "Kein Guthabenprodukt: " + in.get("sku").getAsString());
                }
                logPay.charge(c, parent.get("price").getAsDouble() * quantity(in));
                JsonObject info = parent.getAsJsonObject("creditProductInfo");
                JsonObject credits = c.getAsJsonObject("credits");
                String key = info.get("chargeSKU").getAsString();
                credits.addProperty(key, (credits.has(key) ? credits.get(key).getAsInt() : 0) + info.get("numberOfCreditsToAdd").getAsInt() * quantity(in));
                out.add("credits", credits);
            }
            case "logpay/paymentmethod" -> out.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host")
                    + "/mentz/logpay/paymentmethod?customer=" + customer(ex).get("customerNumber").getAsString());
            default -> throw new Refused(404, "Unbekannter Aufruf: " + call);
        }
        return out;
    }

    private JsonObject customer(HttpExchange ex) throws Refused {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject c = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (c == null) {
            throw new Refused(401, "Bitte melden Sie sich erneut an.");
        }
        return c;
    }

    private JsonObject child(JsonObject item) throws Refused {
        JsonObject child = children.get(item.get("sku").getAsString());
        if (child == null) {
            throw new Refused(400, "Unbekanntes Produkt: " + item.get("sku").getAsString());
        }
        return child;
    }

    private static int quantity(JsonObject item) throws Refused {
        int quantity = item.has("quantity") ? item.get("quantity").getAsInt() : 1;
        if (quantity < 1) {
            throw new Refused(400, "Ungültige Anzahl.");
        }
        return quantity;
    }

    /** Books the items' tickets (each as often as its quantity) for the customer; the listed orders. */
    private JsonArray order(JsonObject c, JsonArray items) throws Refused {
        JsonArray listed = new JsonArray();
        LocalDateTime now = LocalDateTime.now(ZONE);
        for (JsonElement i : items) {
            JsonObject item = i.getAsJsonObject();
            JsonObject child = child(item);
            for (int n = quantity(item); n > 0; n--) {
                JsonObject options = item.has("options") ? item.getAsJsonObject("options").deepCopy() : new JsonObject();
                if (!options.has("validFrom") || options.get("validFrom").getAsString().equals("-1")) {
                    options.addProperty("validFrom", now.format(TIME));
                }
                if (!options.has("validUntil")) {
                    LocalDateTime from = LocalDateTime.parse(options.get("validFrom").getAsString(), TIME);
                    options.addProperty("validUntil", from.plusMinutes(child.get("validityMinutes").getAsInt()).format(TIME));
                }
                JsonObject order = new JsonObject();
                order.addProperty("ticketID", "AVV-" + nextTicket++);
                order.add("sku", item.get("sku"));
                order.addProperty("purchased", now.format(TIME));
                order.add("options", options);
                c.getAsJsonArray("orders").add(order);
                listed.add(listed(c, order));
            }
        }
        return listed;
    }

    /** An order as the app reads it (com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket). */
    private JsonObject listed(JsonObject c, JsonObject order) {
        JsonObject child = children.get(order.get("sku").getAsString());
        JsonObject parent = child.getAsJsonObject("parent");
        JsonObject o = new JsonObject();
        o.add("ticketID", order.get("ticketID"));
        o.add("sku", order.get("sku"));
        o.addProperty("ticketName", parent.get("name").getAsString() + " " + child.get("name").getAsString());
        o.addProperty("price", parent.has("creditProductInfo") ? 0 : child.get("price").getAsDouble());
        o.add("options", order.get("options"));
        o.addProperty("userName", c.get("firstname").getAsString() + " " + c.get("lastname").getAsString());
        o.add("gender", c.get("gender"));
        o.add("birthdate", c.get("birthdate"));
        o.addProperty("barcode", barcode(c.get("customerNumber").getAsString() + "|" + order.get("ticketID").getAsString() + "|" + order.get("sku").getAsString()
                + "|" + order.getAsJsonObject("options").get("validFrom").getAsString() + "|" + order.getAsJsonObject("options").get("validUntil").getAsString()));
        o.add("description", parent.get("description"));
        o.addProperty("transactionTime", LocalDateTime.parse(order.get("purchased").getAsString(), TIME).atZone(ZONE).toInstant().toEpochMilli());
        return o;
    }

    /** The content as a QR code with its quiet zone, one pixel a module, PNG in Base64. */
    static String barcode(String content) {
        try {
            BitMatrix code = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0);
            BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    image.setRGB(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (IOException | WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account pages: a form, and on a valid post the redirect to the step the app watches. */
    private void account(HttpExchange ex, String page, Map<String, String> form) throws IOException, Refused {
        boolean posted = ex.getRequestMethod().equals("POST");
        JsonObject c = customers.get(form.getOrDefault("username", ""));
        String error = null;
        switch (page) {
            case "create" -> {
                if (posted && c == null && !form.getOrDefault("username", "").isEmpty() && form.getOrDefault("password", "").length() >= 6) {
                    JsonObject created = JsonParser.parseString("{\"credits\": {\"STREIFEN\": 0}, \"orders\": [], \"logpayErrorCode\": 53, \"gender\": null, \"birthdate\": null}").getAsJsonObject();
                    for (String field : new String[] {"username", "password", "firstname", "lastname", "email"}) {
                        created.addProperty(field, form.getOrDefault(field, ""));
                    }
                    created.addProperty("customerNumber", String.valueOf(nextCustomer++));
                    customers.put(form.get("username"), created);
                    redirect(ex, "?step=verifyemail");
                    return;
                }
                error = posted ? "Der Benutzername ist vergeben oder das Passwort kürzer als 6 Zeichen." : null;
            }
            case "edit" -> {
                if (posted && c != null && c.get("password").getAsString().equals(form.get("password"))) {
                    c.addProperty("firstname", form.getOrDefault("firstname", ""));
                    c.addProperty("lastname", form.getOrDefault("lastname", ""));
                    redirect(ex, "?step=finished");
                    return;
                }
                error = posted ? "Benutzername oder Passwort ist falsch." : null;
            }
            case "forgotpassword" -> {
                if (posted) {
                    redirect(ex, "?step=finished");
                    return;
                }
            }
            default -> throw new Refused(404, "Unbekannte Seite: " + page);
        }
        StringBuilder fields = new StringBuilder();
        for (String field : page.equals("forgotpassword") ? new String[] {"username"} : page.equals("edit")
                ? new String[] {"username", "password", "firstname", "lastname"} : new String[] {"username", "password", "firstname", "lastname", "email"}) {
            fields.append("<p>").append(field).append(" <input name='").append(field).append(field.equals("password") ? "' type='password'>" : "'>").append("</p>");
        }
        HtdServer.reply(ex, 200, "text/html", page("Konto", (error == null ? "" : "<p>" + error + "</p>") + "<form method='post'>" + fields + "<button>Senden</button></form>"));
    }

    static String page(String title, String body) {
        return "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }
}
