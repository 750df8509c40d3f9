/*
 * Serves ticket requests from tickets.json, held per backend: the first call of tickets for a
 * backend copies each customer's ticket and each anonymous ticket, placing begin, end and purchase
 * time in hours from that minute, and issue adds new ones to the same map. sync and list both go
 * through visible, which rejects a caller with neither a user nor the anonymous flag with 401.
 * visible keeps tickets the user owns, or whose id and customer code match a sent reference. list
 * returns signed meta for the requested ids, plus a signed template and the code content when
 * compact is true. The colours file lists ten weeks, each with a palette colour chosen by ISO week
 * number, encrypted per backend.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The shop stand-in's tickets (stubs/data/rentero/tickets.json): those of each customer and those
 * bought anonymously (known by ticket id and customer code), and the customers' credits.
 * tickets/sync answers the credits, the purchase ids the caller may hold (a customer's own, and
 * the anonymous ones whose references the device sends) and the colour file (colors/, the colour
 * of each week around the request, encrypted like the static files). tickets/list sends the
 * tickets asked for, by ids or by an anonymous ticket's reference: their meta data, or with
 * "compact" each ticket whole with its template and the content of its code; meta and template
 * are each signed (HMAC-SHA256 hex under the backend's signature key). The template's header shows
 * the logo (resources/avv_logo.png), the title, the period and the code. A backend's tickets are
 * made at its first ticket request, their validity counted in hours from that request's time;
 * purchases (ShopCart) add theirs.
 */
final class ShopTickets {

    static final String COLORS = "colors/";
    private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    private static final String[] PALETTE = {"#E2001A", "#009EE0", "#00A651", "#F7A600", "#8E44AD", "#1ABC9C"};

    private final ShopServer shop;
    private final JsonObject data;
    private final String logo;
    private final Map<String, Map<String, JsonObject>> byBackend = new LinkedHashMap<>();

    ShopTickets(ShopServer shop) throws IOException {
        this.shop = shop;
        this.data = ShopServer.read("tickets.json", JsonObject.class);
        this.logo = Base64.getEncoder().encodeToString(Files.readAllBytes(ShopServer.DATA.resolve("resources/avv_logo.png")));
        shop.register("tickets/sync", this::sync);
        shop.register("tickets/list", this::list);
        shop.registerFile(COLORS, (backend, path) -> colours(backend));
    }

    synchronized Map<String, JsonObject> tickets(String backend) {
        return byBackend.computeIfAbsent(backend, b -> {
            long now = System.currentTimeMillis() / 60000 * 60000;
            Map<String, JsonObject> tickets = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> user : data.getAsJsonObject("users").entrySet()) {
                for (JsonElement t : user.getValue().getAsJsonObject().getAsJsonArray("tickets")) {
                    JsonObject ticket = made(t.getAsJsonObject(), now);
                    ticket.addProperty("owner", user.getKey());
                    tickets.put(ticket.get("id").getAsString(), ticket);
                }
            }
            for (JsonElement t : data.getAsJsonArray("anonymous")) {
                JsonObject ticket = made(t.getAsJsonObject(), now);
                tickets.put(ticket.get("id").getAsString(), ticket);
            }
            return tickets;
        });
    }

    private static JsonObject made(JsonObject spec, long now) {
        JsonObject ticket = spec.deepCopy();
        long begin = now + spec.get("begins_hours").getAsLong() * 3600000L;
        ticket.addProperty("begin", begin);
        ticket.addProperty("end", begin + spec.get("hours").getAsLong() * 3600000L);
        ticket.addProperty("purchased", Math.min(begin, now) - 15 * 60000L);
        return ticket;
    }

    /** The caller's own tickets and the anonymous ones of the references it names. */
    private Map<String, JsonObject> visible(ShopServer.Call call, JsonArray references) throws ShopServer.ShopError {
        if (call.user == null && !call.anonymous) {
            throw new ShopServer.ShopError(401, "Anmeldung erforderlich", "Bitte melden Sie sich an.");
        }
        Set<String> refs = new HashSet<>();
        for (JsonElement r : references == null ? new JsonArray() : references) {
            JsonObject ref = r.getAsJsonObject();
            refs.add(ref.get("ticket_id").getAsString() + "|" + (ref.has("customer_code") ? ref.get("customer_code").getAsString() : ""));
        }
        Map<String, JsonObject> visible = new LinkedHashMap<>();
        for (JsonObject t : tickets(call.backend).values()) {
            boolean own = t.has("owner") && t.get("owner").getAsString().equals(call.user);
            boolean referenced = t.has("customer_code") && refs.contains(t.get("id").getAsString() + "|" + t.get("customer_code").getAsString());
            if (own || referenced) {
                visible.put(t.get("id").getAsString(), t);
            }
        }
        return visible;
    }

    private JsonObject sync(ShopServer.Call call) throws ShopServer.ShopError {
        JsonArray ids = new JsonArray();
        visible(call, call.body.getAsJsonArray("tickets")).keySet().forEach(ids::add);
        JsonObject reply = new JsonObject();
        reply.add("credits", credits(call.user));
        reply.add("purchase_ids", ids);
        reply.add("template_colors", ShopResources.resource(call.backend, "template_colors", COLORS + "template_colors.bin", colours(call.backend)));
        return reply;
    }

    /** The customer's credits; none for anonymous callers and customers without any. */
    JsonArray credits(String user) {
        JsonObject u = user == null ? null : data.getAsJsonObject("users").getAsJsonObject(user);
        return u == null ? new JsonArray() : u.getAsJsonArray("credits");
    }

    /**
     * A bought ticket, kept for the next sync: the customer's, or an anonymous one with a new
     * customer code. Its whole form (meta, template, code) for the purchase's reply.
     */
    synchronized JsonObject issue(ShopServer.Call call, int product, String zones, long begin, long hours) {
        Map<String, JsonObject> tickets = tickets(call.backend);
        JsonObject t = new JsonObject();
        String id = "AVV-25" + String.format("%04d", tickets.size() + 1);
        t.addProperty("id", id);
        t.addProperty("product", product);
        t.addProperty("zones", zones);
        t.addProperty("begin", begin);
        t.addProperty("end", begin + hours * 3600000L);
        t.addProperty("purchased", System.currentTimeMillis());
        if (call.user != null) {
            t.addProperty("owner", call.user);
        } else {
            t.addProperty("customer_code", UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase());
        }
        tickets.put(id, t);
        return ticket(call.backend, t, true);
    }

    private JsonObject list(ShopServer.Call call) throws ShopServer.ShopError {
        JsonObject body = call.body;
        JsonArray refs = new JsonArray();
        Set<String> ids = new HashSet<>();
        if (body.has("ticket")) {
            refs.add(body.get("ticket"));
            ids.add(body.getAsJsonObject("ticket").get("ticket_id").getAsString());
        }
        if (body.has("ticket_id")) {
            ids.add(body.get("ticket_id").getAsString());
        }
        for (JsonElement id : body.has("ticket_ids") ? body.getAsJsonArray("ticket_ids") : new JsonArray()) {
            ids.add(id.getAsString());
        }
        boolean whole = body.has("compact") && body.get("compact").getAsBoolean();
        JsonObject tickets = new JsonObject();
        for (Map.Entry<String, JsonObject> t : visible(call, refs).entrySet()) {
            if (ids.contains(t.getKey())) {
                tickets.add(t.getKey(), ticket(call.backend, t.getValue(), whole));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("tickets", tickets);
        return reply;
    }

    private JsonObject ticket(String backend, JsonObject t, boolean whole) {
        String id = t.get("id").getAsString();
        JsonObject product = shop.catalogue.product(t.get("product").getAsInt());
        String zones = t.get("zones").getAsString();
        String title = product.get("name").getAsString();
        long begin = t.get("begin").getAsLong();
        long end = t.get("end").getAsLong();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZONE);
        String validity = "gültig vom " + f.format(Instant.ofEpochMilli(begin)) + " bis " + f.format(Instant.ofEpochMilli(end));
        BigDecimal price = new BigDecimal(product.getAsJsonObject("prices").get(zones).getAsString());

        JsonObject meta = new JsonObject();
        meta.addProperty("meta_id", id + "-meta");
        meta.addProperty("purchase_id", id);
        meta.addProperty("title", title);
        meta.addProperty("description", "Preisstufe " + zones);
        meta.addProperty("anonymous", !t.has("owner"));
        if (t.has("customer_code")) {
            meta.add("customer_code", t.get("customer_code"));
        }
        meta.addProperty("vu_name", shop.catalogue.setting("vu_name"));
        meta.addProperty("vu_role", shop.catalogue.setting("vu_role"));
        meta.addProperty("validity_begin", begin);
        meta.addProperty("validity_end", end);
        meta.addProperty("valid_datetime_string", validity);
        meta.addProperty("distribution_method", "app");
        meta.addProperty("purchase_datetime", t.get("purchased").getAsLong());
        JsonObject parameters = new JsonObject();
        parameters.add("product_id", t.get("product"));
        parameters.addProperty("zones", zones);
        meta.add("parameters", parameters);
        meta.addProperty("master_type", "ticket");
        meta.addProperty("price", price.toPlainString());
        meta.addProperty("vat", price.multiply(new BigDecimal(7)).divide(new BigDecimal(107), 2, RoundingMode.HALF_UP).toPlainString());
        meta.addProperty("currency", shop.catalogue.setting("currency"));

        String key = shop.signatureKey(backend);
        String metaJson = ShopServer.GSON.toJson(meta);
        JsonObject ticket = new JsonObject();
        ticket.addProperty("ticket_id", id);
        ticket.addProperty("purchase_id", id);
        ticket.addProperty("meta", metaJson);
        ticket.addProperty("meta_signature", ShopServer.sign(metaJson, key));
        if (whole) {
            String templateJson = ShopServer.GSON.toJson(template(backend, id, title, validity, begin > System.currentTimeMillis()));
            ticket.addProperty("template", templateJson);
            ticket.addProperty("template_signature", ShopServer.sign(templateJson, key));
            ticket.addProperty("aztec_content", "AVV1;" + id + ";" + t.get("product").getAsString() + ";" + zones + ";" + begin / 1000 + ";" + end / 1000);
        }
        return ticket;
    }

    /** The period element shows a future ticket's start, else its end. */
    private JsonObject template(String backend, String id, String title, String validity, boolean future) {
        JsonObject header = new JsonObject();
        header.addProperty("compact", false);
        header.addProperty("period_unit", 1);
        JsonObject content = new JsonObject();
        content.add("background", element("color", "color", "#00549F"));
        content.add("left", element("image", "image", "logo"));
        content.add("top", element("text", "text", title));
        content.add("bottom", element("period", "text", (future ? "gültig ab" : "gültig bis") + " %td.%<tm.%<tY %<tH:%<tM"));
        content.add("right", element("qr_code", "color", "#000000"));
        header.add("content", content);
        JsonObject layout = new JsonObject();
        layout.addProperty("type", "eos");
        layout.add("header", header);
        JsonArray pages = new JsonArray();
        pages.add("<h1>" + title + "</h1><p>" + validity + "</p><p>Ticket " + id + "</p>");
        layout.add("pages", pages);
        JsonObject images = new JsonObject();
        images.addProperty("logo", logo);
        layout.add("images", images);
        JsonObject template = new JsonObject();
        template.addProperty("purchase_id", id);
        template.addProperty("backend_key", backend);
        template.addProperty("template_id", "avv-eos-1");
        template.add("content", layout);
        return template;
    }

    private static JsonObject element(String type, String member, String value) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty(member, value);
        return e;
    }

    /** [{year, week, color}] for the weeks from one before to eight after the request's. */
    private byte[] colours(String backend) {
        JsonArray weeks = new JsonArray();
        LocalDate day = LocalDate.now(ZONE).minusWeeks(1);
        for (int i = 0; i < 10; i++, day = day.plusWeeks(1)) {
            int week = day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            JsonObject w = new JsonObject();
            w.addProperty("year", day.get(IsoFields.WEEK_BASED_YEAR));
            w.addProperty("week", week);
            w.addProperty("color", PALETTE[week % PALETTE.length]);
            weeks.add(w);
        }
        return ShopCatalogue.encrypt(ShopServer.GSON.toJson(weeks), shop.cipherSecret(backend));
    }
}
