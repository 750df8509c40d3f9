package standin;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTD stand-in, purchase: the GIS areas of top sellers near a position ("generic.GisServiceProcess";
 * quality 1 inside an area, 2 up to twice its radius), stops and zones by name
 * ("generic.ResolvePointProzess"), the YoungTicketPLUS entitlement (status and delete of the proof
 * in check, the multipart upload at portals/entitlement), and the payment of a chosen ticket:
 * mobile-operator billing ("generic.MnoAvailabilityProzess", "generic.TicketErwerbsProzess") and
 * the card page (portals/payment). Data: stubs/data/htd/purchase.xml and the products of
 * tariffs.xml. Billing stands in for the operator and the card provider: it always answers unpaid.
 */
final class HtdPurchase {
    private static final String YOUNG_TICKET = "YoungTicketPLUS";

    private final Map<String, Element> regions = new HashMap<>();
    private final Map<String, Element> tariffs = new HashMap<>();
    private final Map<String, List<String[]>> proofs = new HashMap<>();
    private final boolean mnoBilling;

    HtdPurchase(Path data) {
        Element purchase = HtdServer.load(data.resolve("purchase.xml")).getDocumentElement();
        mnoBilling = "true".equals(purchase.getAttribute("mnoBilling"));
        for (Element r : HtdServer.elements(purchase, "region")) {
            regions.put(r.getAttribute("kvpId"), r);
        }
        for (Element e : HtdServer.elements(purchase, "entitlement")) {
            proof(e.getAttribute("alias"), e.getAttribute("state"), e.getAttribute("validFrom"), e.getAttribute("validUntil"));
        }
        for (Element t : HtdServer.elements(HtdServer.load(data.resolve("tariffs.xml")).getDocumentElement(), "tariff")) {
            tariffs.put(t.getAttribute("kvpId"), t);
        }
    }

    void register(HtdServer server) {
        server.process("generic.GisServiceProcess", this::areas);
        server.process("generic.ResolvePointProzess", this::points);
        server.process("web.GetEntitlementStatusProcess", this::status);
        server.process("web.DeleteEntitlementProcess", this::delete);
        server.process("generic.MnoAvailabilityProzess",
                (data, r, out) -> out.append("<mnoAvailable>").append(mnoBilling).append("</mnoAvailable>"));
        server.process("generic.TicketErwerbsProzess", this::buy);
        server.page("/htd/portals/entitlement", this::upload);
        server.page("/htd/portals/payment", this::cardPage);
    }

    private void areas(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        Element q = HtdServer.child(data, "gisQueryTopSeller");
        Element region = region(q);
        double lat = decimal(q, "lat");
        double lon = decimal(q, "lon");
        List<Element> near = new ArrayList<>();
        for (Element a : HtdServer.elements(region, "area")) {
            if (HtdRegions.distance(a, lat, lon) <= 2 * Double.parseDouble(a.getAttribute("radius"))) {
                near.add(a);
            }
        }
        near.sort(Comparator.comparingDouble(a -> HtdRegions.distance(a, lat, lon)));
        out.append("<areas>");
        for (Element a : near) {
            boolean inside = HtdRegions.distance(a, lat, lon) <= Double.parseDouble(a.getAttribute("radius"));
            out.append("<area id=\"").append(a.getAttribute("id")).append("\" quality=\"").append(inside ? 1 : 2).append("\"/>");
        }
        out.append("</areas>");
    }

    private void points(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        Element name = HtdServer.child(HtdServer.child(data, "resolvePoint"), "name");
        Element region = region(name);
        String text = name.getTextContent().trim().toLowerCase(Locale.GERMAN);
        out.append("<points>");
        for (Element p : HtdServer.elements(region, "point")) {
            if (!text.isEmpty() && p.getAttribute("name").toLowerCase(Locale.GERMAN).contains(text)) {
                out.append("<point id=\"").append(p.getAttribute("id")).append("\" name=\"")
                        .append(HtdServer.esc(p.getAttribute("name"))).append("\" lat=\"").append(p.getAttribute("lat"))
                        .append("\" lon=\"").append(p.getAttribute("lon")).append("\"/>");
            }
        }
        out.append("</points>");
    }

    /** The state of the account's proofs: a current one (expiring within 30 days), one in check, ... */
    private void status(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        List<String[]> list = entitlements(data, r);
        LocalDate today = LocalDate.now();
        String current = null;
        String last = "MISSING";
        boolean inCheck = false;
        boolean awaiting = false;
        boolean inactive = false;
        for (String[] p : list) {
            if (p[0].equals("INCHECK")) {
                inCheck = true;
            } else if (p[0].equals("REJECTED") || today.isAfter(LocalDate.parse(p[2]))) {
                last = p[0].equals("REJECTED") ? "REJECTED" : "EXPIRED";
                inactive = true;
            } else if (today.isBefore(LocalDate.parse(p[1]))) {
                awaiting = true;
            } else {
                current = today.plusDays(30).isBefore(LocalDate.parse(p[2])) ? "ACTIVE"
                        : inCheck(list) ? "EXPIRINGANDINCHECK" : "EXPIRING";
            }
        }
        String status = current != null ? current : inCheck ? "INCHECK" : awaiting ? "AWAITING" : last;
        out.append("<status>").append(status).append("</status><hasInactive>").append(inactive).append("</hasInactive>");
    }

    /** Deletes the proof in check. */
    private void delete(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        List<String[]> list = entitlements(data, r);
        if (!inCheck(list)) {
            throw new HtdServer.Failure("Es liegt kein Nachweis in Prüfung vor.");
        }
        list.removeIf(p -> p[0].equals("INCHECK"));
        out.append("<deleted>").append(YOUNG_TICKET).append("</deleted>");
    }

    private List<String[]> entitlements(Element data, HtdServer.Request r) throws HtdServer.Failure {
        if (r.alias.isEmpty()) {
            throw new HtdServer.Failure("Bitte melde dich zuerst an.");
        }
        product(HtdServer.text(data, "kvp"), HtdServer.text(data, "ticketType"));
        return proofs.computeIfAbsent(r.alias, a -> new ArrayList<>());
    }

    private static boolean inCheck(List<String[]> list) {
        return list.stream().anyMatch(p -> p[0].equals("INCHECK"));
    }

    private void proof(String alias, String state, String from, String until) {
        proofs.computeIfAbsent(alias, a -> new ArrayList<>()).add(new String[] {state, from, until});
    }

    /** Upload of a proof (JPEG or PNG) with alias, scode, ticketType and kvp: it goes into check. */
    private void upload(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = parts(exchange);
        String alias = part(parts, "alias");
        int status = 200;
        String answer = "OK";
        boolean image = false;
        for (Map.Entry<String, byte[]> p : parts.entrySet()) {
            byte[] b = p.getValue();
            image |= !p.getKey().matches("alias|scode|ticketType|kvp") && b.length > 3
                    && ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 || (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N');
        }
        try {
            product(part(parts, "kvp"), part(parts, "ticketType"));
            if (alias.isEmpty()) {
                status = 403;
                answer = "Nicht angemeldet";
            } else if (!image) {
                status = 400;
                answer = "Kein Bild (JPEG oder PNG) erhalten";
            } else {
                proofs.computeIfAbsent(alias, a -> new ArrayList<>()).removeIf(p -> p[0].equals("INCHECK"));
                proof(alias, "INCHECK", "", "");
            }
        } catch (HtdServer.Failure f) {
            status = 400;
            answer = f.getMessage();
        }
        HtdServer.reply(exchange, status, "text/plain", answer);
    }

    /** Mobile-operator billing of a chosen ticket: checked, priced, and never paid. */
    private void buy(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        Element ticket = HtdServer.child(HtdServer.child(data, "buyTicket"), "ticket");
        if (ticket == null || ticket.getAttribute("mob").trim().isEmpty()) {
            throw new HtdServer.Failure("Keine Mobilfunknummer angegeben.");
        }
        Element product = ticket(ticket.getTextContent());
        throw new HtdServer.Failure("Die Zahlung über die Mobilfunkrechnung wurde nicht bestätigt: "
                + product.getAttribute("title") + " (" + product.getAttribute("price") + " EUR) ist nicht bezahlt.");
    }

    /** The card provider's page for a ticket; its form is answered unpaid. */
    private void cardPage(HttpExchange exchange) throws IOException {
        Map<String, String> q = EfaServer.query(exchange.getRequestURI().getRawQuery());
        String page;
        try {
            Element product = ticket(q.getOrDefault("ticket", ""));
            String what = HtdServer.esc(product.getAttribute("title") + ": " + product.getAttribute("price") + " EUR");
            page = "POST".equals(exchange.getRequestMethod())
                    ? "<p>" + what + "</p><p>Die Kartenzahlung wurde nicht bestätigt: nicht bezahlt.</p>"
                    : "<p>" + what + "</p><form method=\"post\"><input name=\"card\"/><button>Bezahlen</button></form>";
        } catch (HtdServer.Failure f) {
            page = "<p>" + HtdServer.esc(f.getMessage()) + "</p>";
        }
        HtdServer.reply(exchange, 200, "text/html", "<html><body><h1>Kreditkarte</h1>" + page + "</body></html>");
    }

    /**
     * The product of a ticket ("v0,...,v6;choices;start;destination"): its values name it, and each
     * choice it asks for (1-3 the time, 4 start, 5 destination) must be made.
     */
    private Element ticket(String ticket) throws HtdServer.Failure {
        String[] parts = (ticket + " ").split(";", -1);
        String[] v = parts[0].trim().split(",", -1);
        String data = String.join(",", Arrays.copyOf(v, Math.min(6, v.length)));
        for (String code : parts.length > 1 ? parts[1].trim().split(",") : new String[0]) {
            boolean made = code.isEmpty() || code.matches("[123]") && v.length > 6 && !v[6].isEmpty()
                    || code.equals("4") && parts.length > 2 && !parts[2].trim().isEmpty()
                    || code.equals("5") && parts.length > 3 && !parts[3].trim().isEmpty();
            if (!made) {
                throw new HtdServer.Failure("Die Ticketauswahl ist unvollständig.");
            }
        }
        for (Element t : tariffs.values()) {
            for (Element p : HtdServer.elements(t, "product")) {
                if (p.getAttribute("data").equals(data)) {
                    return p;
                }
            }
        }
        throw new HtdServer.Failure("Dieses Ticket gibt es nicht.");
    }

    private void product(String kvp, String code) throws HtdServer.Failure {
        Element t = tariffs.get(kvp.trim());
        for (Element p : t == null ? new ArrayList<Element>() : HtdServer.elements(t, "product")) {
            if (p.getAttribute("code").equals(code.trim())) {
                return;
            }
        }
        throw new HtdServer.Failure("Das Ticket " + code + " gibt es in der Region " + kvp + " nicht.");
    }

    private Element region(Element query) throws HtdServer.Failure {
        Element r = query == null ? null : regions.get(query.getAttribute("kvpId"));
        if (r == null) {
            throw new HtdServer.Failure("Für die Region " + (query == null ? "" : query.getAttribute("kvpId"))
                    + " liegen keine Orte vor.");
        }
        return r;
    }

    private static double decimal(Element e, String attribute) throws HtdServer.Failure {
        try {
            return Double.parseDouble(e.getAttribute(attribute));
        } catch (NumberFormatException x) {
            throw new HtdServer.Failure("Ungültige Position");
        }
    }

    private static String part(Map<String, byte[]> parts, String name) {
        byte[] b = parts.get(name);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8).trim();
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (!b.find()) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                String content = part.substring(head + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
