package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The shop stand-in's payment methods (stubs/data/rentero/payments.json: the methods the shop
 * offers and those each customer stored), with payment/list, add, remove, default and query, and
 * the payment provider's pages under /pay/ (billing): they answer unpaid. A method without fields
 * is added, and a purchase paid, through a page (/pay/SESSION) that returns to its done URL
 * (/pay/SESSION/done); the shop then asks the session's outcome, which is "confirmed" only once a
 * test called {@link #setPaid}. A card is posted to the card form (/pay/card), which sends the
 * browser to /pay/card/result with a token only while paid, else with an error; payment/query
 * stores the card of a token.
 */
public final class ShopPayments implements HttpHandler {

    private static final String PAGES = "http://localhost:" + StandInServer.PORT + "/pay/";

    private final JsonArray methods;
    private final Map<String, List<JsonObject>> stored = new LinkedHashMap<>();
    /** Open page sessions by id: what they are for (key), their outcome (state). */
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    /** Cards the card form accepted, by token. */
    private final Map<String, String> cards = new LinkedHashMap<>();
    private int count;
    private volatile boolean paid;

    ShopPayments(ShopServer shop) throws IOException {
        JsonObject data = ShopServer.read("payments.json", JsonObject.class);
        methods = data.getAsJsonArray("methods");
        try {
            for (Map.Entry<String, JsonElement> user : data.getAsJsonObject("stored").entrySet()) {
                for (JsonElement s : user.getValue().getAsJsonArray()) {
                    store(user.getKey(), s.getAsJsonObject().get("method").getAsString(), s.getAsJsonObject().get("hint").getAsString())
                            .addProperty("is_default", s.getAsJsonObject().get("default").getAsBoolean());
                }
            }
        } catch (ShopServer.ShopError e) {
            throw new IOException("payments.json: " + e.getMessage());
        }
        shop.register("payment/list", call -> list(call.requireUser(), null));
        shop.register("payment/add", this::add);
        shop.register("payment/query", this::query);
        shop.register("payment/remove", call -> list(call.requireUser(), remove(call.user, id(call))));
        shop.register("payment/default", this::setDefault);
    }

    /** For tests only: the provider confirms payments and methods from now on (or no longer). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The methods the user (null: anonymous) may pay with: the stored ones, then the shop's. */
    synchronized JsonArray methods(String user) {
        JsonArray list = new JsonArray();
        if (user != null) {
            stored.getOrDefault(user, new ArrayList<>()).forEach(list::add);
        }
        for (JsonElement m : methods) {
            JsonObject method = m.getAsJsonObject().deepCopy();
            method.addProperty("possible", true);
            method.addProperty("activatable", user != null);
            if (method.has("form")) {
                method.getAsJsonObject("form").addProperty("url", PAGES + "card");
            }
            list.add(method);
        }
        return list;
    }

    /**
     * Pays amount with the method through a page: the page's redirect at first; null once the
     * page confirmed it. The refused payment ends in a ShopError.
     */
    synchronized JsonObject charge(ShopServer.Call call, String methodId, BigDecimal amount, String key) throws ShopServer.ShopError {
        boolean usable = false;
        for (JsonElement m : methods(call.user)) {
            usable |= m.getAsJsonObject().get("id").getAsString().equals(methodId);
        }
        if (!usable) {
            throw new ShopServer.ShopError(400, "Zahlungsart fehlt", "Bitte eine Zahlungsart wählen.");
        }
        String outcome = outcome(key);
        if (outcome == null) {
            return open(key, "Bezahlen");
        }
        if (!outcome.equals("confirmed")) {
            throw new ShopServer.ShopError(402, "Zahlung abgelehnt",
                    "Der Zahlungsanbieter hat die Zahlung über " + ShopCart.money(amount) + " nicht bestätigt.");
        }
        return null;
    }

    private JsonObject add(ShopServer.Call call) throws ShopServer.ShopError {
        String user = call.requireUser();
        String id = id(call);
        JsonObject reply;
        synchronized (this) {
            method(id);
            String key = user + "|add|" + call.body;
            String outcome = outcome(key);
            if (outcome == null) {
                reply = new JsonObject();
                reply.add("redirect", open(key, "Zahlungsart bestätigen"));
                return reply;
            }
            if (!outcome.equals("confirmed")) {
                reply = list(user, null);
                JsonArray messages = new JsonArray();
                messages.add(ShopCart.item("Der Zahlungsanbieter hat die Zahlungsart nicht bestätigt.", null, null));
                reply.add("messages", messages);
                reply.addProperty("error", true);
                return reply;
            }
            return list(user, store(user, id, "Mandat " + (count + 1)));
        }
    }

    private JsonObject query(ShopServer.Call call) throws ShopServer.ShopError {
        String user = call.requireUser();
        String query = call.body.has("query") ? call.body.get("query").getAsString() : "";
        String card = cards.remove(EfaServer.query(query).getOrDefault("token", ""));
        if (card == null) {
            JsonObject reply = new JsonObject();
            JsonArray errors = new JsonArray();
            errors.add(ShopCart.item("Die Karte wurde nicht angenommen.", "payment_method", "pan"));
            reply.add("field_errors", errors);
            return reply;
        }
        JsonObject reply = list(user, store(user, id(call), "•••• " + card.substring(card.length() - 4)));
        reply.add("payment_id", reply.getAsJsonObject("payment").get("id"));
        return reply;
    }

    private JsonObject setDefault(ShopServer.Call call) throws ShopServer.ShopError {
        String user = call.requireUser();
        JsonObject chosen = remove(user, id(call));
        synchronized (this) {
            for (JsonObject s : stored.get(user)) {
                s.addProperty("is_default", false);
            }
            chosen.addProperty("is_default", true);
            stored.get(user).add(0, chosen);
        }
        return list(user, chosen);
    }

    private synchronized JsonObject remove(String user, String id) throws ShopServer.ShopError {
        for (JsonObject s : stored.getOrDefault(user, new ArrayList<>())) {
            if (s.get("id").getAsString().equals(id)) {
                stored.get(user).remove(s);
                return s;
            }
        }
        throw new ShopServer.ShopError(404, "Zahlungsart unbekannt", "Diese Zahlungsart ist nicht hinterlegt.");
    }

    /** The customer's methods ({payments}) and the one the request was about ({payment}). */
    private JsonObject list(String user, JsonObject payment) {
        JsonObject reply = new JsonObject();
        reply.add("payments", methods(user));
        if (payment != null) {
            reply.add("payment", payment);
        }
        return reply;
    }

    private JsonObject store(String user, String methodId, String hint) throws ShopServer.ShopError {
        JsonObject s = method(methodId).deepCopy();
        s.remove("fields");
        s.remove("form");
        s.addProperty("id", methodId + "-" + ++count);
        s.addProperty("hint", hint);
        for (String flag : new String[]{"stored", "activated", "removable", "possible", "complete"}) {
            s.addProperty(flag, true);
        }
        s.addProperty("is_default", false);
        stored.computeIfAbsent(user, u -> new ArrayList<>()).add(s);
        return s;
    }

    private JsonObject method(String id) throws ShopServer.ShopError {
        for (JsonElement m : methods) {
            if (m.getAsJsonObject().get("id").getAsString().equals(id)) {
                return m.getAsJsonObject();
            }
        }
        throw new ShopServer.ShopError(404, "Zahlungsart unbekannt", "Diese Zahlungsart bietet der Shop nicht an.");
    }

    private static String id(ShopServer.Call call) {
        return call.body.has("id") ? call.body.get("id").getAsString() : "";
    }

    /** The outcome of the page session for key (the session then ends), or null without one. */
    private String outcome(String key) {
        for (Map.Entry<String, JsonObject> s : sessions.entrySet()) {
            if (s.getValue().get("key").getAsString().equals(key)) {
                sessions.remove(s.getKey());
                return s.getValue().has("state") ? s.getValue().get("state").getAsString() : "open";
            }
        }
        return null;
    }

    /** A new page session for key; the redirect to its page. */
    private JsonObject open(String key, String title) {
        String id = UUID.randomUUID().toString();
        JsonObject session = new JsonObject();
        session.addProperty("key", key);
        sessions.put(id, session);
        JsonObject redirect = new JsonObject();
        redirect.addProperty("mode", "app");
        redirect.addProperty("url", PAGES + id);
        redirect.addProperty("title", title);
        redirect.addProperty("done_url", PAGES + id + "/done");
        return redirect;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring("/pay/".length());
            if (path.equals("card") && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> form = EfaServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String pan = form.getOrDefault("pan", "");
                String result = "error=declined";
                if (paid && pan.matches("[0-9]{16}")) {
                    result = "token=" + UUID.randomUUID();
                    cards.put(result.substring(6), pan);
                }
                redirect(ex, PAGES + "card/result?" + result);
                return;
            }
            JsonObject session;
            synchronized (this) {
                session = sessions.get(path);
                if (session != null) {
                    session.addProperty("state", paid ? "confirmed" : "refused");
                }
            }
            if (session != null) {
                redirect(ex, PAGES + path + "/done");
            } else {
                send(ex, path.endsWith("done") || path.startsWith("card/result") ? 200 : 404,
                        "<html><body><p>Sie können zur App zurückkehren.</p></body></html>");
            }
        } finally {
            ex.close();
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "<html><body><p>Weiter: " + location + "</p></body></html>");
    }

    private static void send(HttpExchange ex, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
