package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shop stand-in's customer data (for the users of ShopAccounts): the customer form
 * (info/balance; for a caller without login the registration form) and its saving (info/settings:
 * the shop checks each field, suggests the town of a postcode, keeps a new customer unconfirmed
 * until the link of the registration mail is opened at account/confirm), the password change
 * (account/login), the registration mail sent again (account/registration-mail) and receipts of
 * purchases (receipt: by e-mail, or as a PDF under receipts/ behind the login the manifest hands
 * out). Mails are not sent: mails keeps them.
 */
public final class ShopCustomers {

    static final String RECEIPTS = "receipts/";
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[a-z]+";
    private static final String[] FIELDS = {"first_name", "Vorname", "last_name", "Nachname",
            "street", "Straße und Hausnummer", "zip", "Postleitzahl", "city", "Ort"};

    private final ShopServer shop;
    private final ShopAccounts accounts;
    private final JsonObject places;
    private final Map<String, String> confirmations = new HashMap<>();
    /** The mails the shop sent: "recipient: subject link". */
    public final List<String> mails = new CopyOnWriteArrayList<>();

    ShopCustomers(ShopServer shop) throws IOException {
        this.shop = shop;
        this.accounts = shop.accounts;
        places = ShopServer.read("accounts.json", JsonObject.class).getAsJsonObject("places");
        shop.register("info/balance", this::form);
        shop.register("info/settings", this::save);
        shop.register("account/login", this::changePassword);
        shop.register("account/registration-mail", this::resend);
        shop.registerFile("account/confirm", (backend, path) -> confirm(path));
        shop.register("receipt", this::receipt);
        shop.registerFile(RECEIPTS, this::receiptFile);
    }

    private JsonObject form(ShopServer.Call call) {
        JsonObject user = call.user == null ? null : accounts.users.get(call.user);
        JsonArray elements = new JsonArray();
        if (user == null) {
            JsonObject email = ShopAccounts.rule("regexp", "Bitte eine gültige E-Mail-Adresse angeben.");
            email.addProperty("pattern", EMAIL);
            elements.add(customer(ShopAccounts.element("text", "email", "E-Mail-Adresse",
                    ShopAccounts.rule("required", "Bitte eine E-Mail-Adresse angeben."), email)));
            elements.add(customer(ShopAccounts.element("password", "password", "Passwort", accounts.passwordRules("Bitte ein Passwort angeben."))));
            elements.add(customer(ShopAccounts.element("password", "password_repeat", "Passwort wiederholen", ShopAccounts.equalTo("password"))));
        }
        for (int i = 0; i < FIELDS.length; i += 2) {
            JsonObject field = customer(ShopAccounts.element("text", FIELDS[i], FIELDS[i + 1],
                    ShopAccounts.rule("required", "Bitte " + FIELDS[i + 1] + " angeben.")));
            if (user != null) {
                JsonObject json = new JsonObject();
                json.add("value", user.has("customer") ? user.getAsJsonObject("customer").get(FIELDS[i]) : null);
                field.add("json", json);
            }
            elements.add(field);
        }
        JsonObject reply = ShopAccounts.fields("fields", elements);
        reply.addProperty("authentication_required", user != null);
        return reply;
    }

    private static JsonObject customer(JsonObject element) {
        element.addProperty("group", "customer");
        return element;
    }

    /** Saves the customer data, or registers a caller without login as a new customer. */
    private JsonObject save(ShopServer.Call call) {
        JsonObject in = call.body.has("customer") ? call.body.getAsJsonObject("customer") : new JsonObject();
        JsonObject user = call.user == null ? null : accounts.users.get(call.user);
        JsonArray errors = new JsonArray();
        String email = text(in, "email");
        String password = text(in, "password");
        if (user == null) {
            if (accounts.users.containsKey(email)) {
                errors.add(ShopCart.item("Zu dieser E-Mail-Adresse gibt es schon ein Kundenkonto.", "customer", "email"));
            } else if (!email.matches(EMAIL)) {
                errors.add(ShopCart.item("Bitte eine gültige E-Mail-Adresse angeben.", "customer", "email"));
            }
            String problem = accounts.passwordProblem(password);
            if (problem != null) {
                errors.add(ShopCart.item(problem, "customer", "password"));
            }
        }
        for (int i = 0; i < FIELDS.length; i += 2) {
            if (text(in, FIELDS[i]).trim().isEmpty()) {
                errors.add(ShopCart.item("Bitte " + FIELDS[i + 1] + " angeben.", "customer", FIELDS[i]));
            }
        }
        String zip = text(in, "zip");
        JsonObject reply = new JsonObject();
        if (errors.size() == 0 && !places.has(zip)) {
            errors.add(ShopCart.item("Die Postleitzahl " + zip + " liegt nicht im Verbundgebiet.", "customer", "zip"));
        } else if (errors.size() == 0 && !places.get(zip).getAsString().equalsIgnoreCase(text(in, "city").trim())) {
            errors.add(ShopCart.item("Der Ort passt nicht zur Postleitzahl " + zip + ".", "customer", "city"));
            reply.addProperty("error_suggestion", true);
            reply.add("suggestion", suggestion(zip, places.get(zip).getAsString()));
        }
        if (errors.size() > 0) {
            reply.add("errors", errors);
            return reply;
        }
        if (user == null) {
            user = new JsonObject();
            user.addProperty("username", email);
            user.addProperty("password", password);
            user.addProperty("credit", "0.00");
            user.addProperty("confirmed", false);
            user.add("permissions", new JsonArray());
            accounts.users.put(email, user);
            sendConfirmation(call.backend, email);
            reply.addProperty("message", "Vielen Dank für Ihre Registrierung. Bitte bestätigen Sie sie mit dem Link der E-Mail, die wir an " + email + " geschickt haben.");
            reply.addProperty("username", email);
            reply.addProperty("password", password);
        } else {
            reply.addProperty("message", "Ihre Kundendaten wurden gespeichert.");
        }
        JsonObject customer = new JsonObject();
        for (int i = 0; i < FIELDS.length; i += 2) {
            customer.addProperty(FIELDS[i], text(in, FIELDS[i]).trim());
        }
        user.add("customer", customer);
        user.addProperty("name", text(customer, "first_name") + " " + text(customer, "last_name"));
        return reply;
    }

    private static JsonObject suggestion(String zip, String city) {
        JsonObject mapping = new JsonObject();
        mapping.addProperty("group", "customer");
        mapping.addProperty("field", "city");
        mapping.addProperty("value", city);
        JsonArray mappings = new JsonArray();
        mappings.add(mapping);
        JsonObject item = new JsonObject();
        item.addProperty("text", zip + " " + city);
        item.add("mappings", mappings);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject suggestion = new JsonObject();
        suggestion.addProperty("title", "Meinten Sie?");
        suggestion.addProperty("description", "Zur Postleitzahl " + zip + " kennen wir diesen Ort:");
        suggestion.add("suggestions", items);
        return suggestion;
    }

    private JsonObject changePassword(ShopServer.Call call) throws ShopServer.ShopError {
        JsonObject user = accounts.users.get(call.requireUser());
        String password = text(call.body, "new_password");
        JsonArray errors = new JsonArray();
        if (!user.get("password").getAsString().equals(text(call.body, "old_password"))) {
            errors.add(ShopCart.item("Das bisherige Passwort ist falsch.", null, "old_password"));
        }
        String problem = accounts.passwordProblem(password);
        if (problem != null) {
            errors.add(ShopCart.item(problem, null, "new_password"));
        } else if (!password.equals(text(call.body, "new_password_repeat"))) {
            errors.add(ShopCart.item("Die Passwörter stimmen nicht überein.", null, "new_password_repeat"));
        }
        JsonObject reply = new JsonObject();
        if (errors.size() > 0) {
            reply.add("errors", errors);
            return reply;
        }
        user.addProperty("password", password);
        reply.addProperty("message", "Ihr Passwort wurde geändert.");
        reply.addProperty("username", call.user);
        reply.addProperty("password", password);
        return reply;
    }

    private JsonObject resend(ShopServer.Call call) throws ShopServer.ShopError {
        String username = text(call.body, "username");
        JsonObject user = accounts.users.get(username);
        if (user == null || !user.has("confirmed") || user.get("confirmed").getAsBoolean()) {
            throw new ShopServer.ShopError(400, "Keine offene Registrierung", "Für " + username + " ist keine Registrierung offen.");
        }
        sendConfirmation(call.backend, username);
        return new JsonObject();
    }

    private void sendConfirmation(String backend, String username) {
        String token = UUID.randomUUID().toString();
        confirmations.put(token, username);
        mails.add(username + ": Registrierung bestätigen " + ShopServer.baseUrl(backend) + "account/confirm?token=" + token);
    }

    private byte[] confirm(String path) throws ShopServer.ShopError {
        String user = confirmations.remove(path.substring(path.indexOf("token=") + 6));
        if (user == null) {
            throw new ShopServer.ShopError(404, "Unbekannter Link", "Dieser Link ist ungültig oder wurde schon benutzt.");
        }
        accounts.users.get(user).addProperty("confirmed", true);
        return "<html><body><p>Ihre Registrierung ist bestätigt.</p></body></html>".getBytes(StandardCharsets.UTF_8);
    }

    /** Receipts of the caller's purchases: sent to the e-mail address given, else a PDF link. */
    private JsonObject receipt(ShopServer.Call call) throws ShopServer.ShopError {
        if (!call.anonymous) {
            call.requireUser();
        }
        String email = call.body.has("email") ? text(call.body, "email").trim() : null;
        if (email != null && !email.matches(EMAIL)) {
            throw new ShopServer.ShopError(400, "Ungültige E-Mail-Adresse", "Bitte geben Sie eine gültige E-Mail-Adresse an.");
        }
        Map<String, JsonObject> tickets = shop.tickets.tickets(call.backend);
        JsonArray items = new JsonArray();
        for (JsonElement id : call.body.getAsJsonArray("purchase_ids")) {
            JsonObject ticket = tickets.get(id.getAsString());
            if (ticket == null || (ticket.has("owner") ? !ticket.get("owner").getAsString().equals(call.user) : call.user != null)) {
                throw new ShopServer.ShopError(404, "Kauf nicht gefunden", "Zum Kauf " + id.getAsString() + " gibt es keine Quittung.");
            }
            JsonObject item = new JsonObject();
            if (email != null) {
                mails.add(email + ": Quittung zum Kauf " + id.getAsString());
                item.addProperty("text", "Die Quittung zum Kauf " + id.getAsString() + " wurde an " + email + " geschickt.");
            } else {
                item.addProperty("link", ShopServer.baseUrl(call.backend) + RECEIPTS + id.getAsString() + ".pdf");
            }
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        return reply;
    }

    /** receipts/ID.pdf: a one-page PDF naming the purchase and its product. */
    private byte[] receiptFile(String backend, String path) throws ShopServer.ShopError {
        String id = path.substring(RECEIPTS.length()).replace(".pdf", "");
        JsonObject ticket = shop.tickets.tickets(backend).get(id);
        if (ticket == null) {
            throw new ShopServer.ShopError(404, "Nicht gefunden", "Keine Quittung " + id);
        }
        String text = "BT /F1 14 Tf 72 770 Td (Quittung " + id + ": " + shop.catalogue.product(ticket.get("product").getAsInt()).get("name").getAsString()
                + ", Preisstufe " + ticket.get("zones").getAsString() + ") Tj ET";
        return ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R"
                + "/Resources<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>>>endobj\n"
                + "4 0 obj<</Length " + text.length() + ">>stream\n" + text + "\nendstream endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    static String text(JsonObject json, String name) {
        return ShopCart.text(json, name, "");
    }
}
