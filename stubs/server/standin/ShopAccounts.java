package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shop stand-in's customers (stubs/data/rentero/accounts.json): passwords (a registration
 * not yet confirmed is refused with the action that sends its mail again), the password rules
 * (account/config), the user lookup that sends a reset mail (account/user) and the customer's
 * credit (info/service).
 */
final class ShopAccounts {

    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final JsonObject rules;

    ShopAccounts(ShopServer shop) throws IOException {
        JsonObject data = ShopServer.read("accounts.json", JsonObject.class);
        for (JsonElement u : data.getAsJsonArray("users")) {
            users.put(u.getAsJsonObject().get("username").getAsString(), u.getAsJsonObject());
        }
        rules = data.getAsJsonObject("password_rules");
        shop.register("account/config", call -> passwordRules());
        shop.register("account/user", this::userLookup);
        shop.register("info/service", call -> serviceInfo(call.requireUser()));
    }

    boolean checkPassword(String username, String password) throws ShopServer.ShopError {
        JsonObject user = users.get(username);
        if (user == null || !user.get("password").getAsString().equals(password)) {
            return false;
        }
        if (user.has("confirmed") && !user.get("confirmed").getAsBoolean()) {
            throw new ShopServer.ShopError(403, "Registrierung nicht bestätigt",
                    "Bitte bestätigen Sie zuerst Ihre Registrierung mit dem Link aus unserer E-Mail.")
                    .withAction("resubmit-registration-mail", "E-Mail erneut senden");
        }
        return true;
    }

    /** The password form: old password, new password under the rules, and its repetition. */
    private JsonObject passwordRules() {
        JsonArray elements = new JsonArray();
        elements.add(element("password", "old_password", "Bisheriges Passwort", rule("required", "Bitte das bisherige Passwort angeben.")));
        elements.add(element("password", "new_password", "Neues Passwort", passwordRules("Bitte ein neues Passwort angeben.")));
        elements.add(element("password", "new_password_repeat", "Neues Passwort wiederholen", equalTo("new_password")));
        return fields("fields", elements);
    }

    /** The rules of a new password: given, its length and its pattern. */
    JsonObject[] passwordRules(String requiredMessage) {
        JsonObject min = rule("min_length", "Mindestens " + rules.get("min_length").getAsInt() + " Zeichen.");
        min.add("min_length", rules.get("min_length"));
        JsonObject max = rule("max_length", "Höchstens " + rules.get("max_length").getAsInt() + " Zeichen.");
        max.add("max_length", rules.get("max_length"));
        JsonObject pattern = rule("regexp", rules.get("pattern_message").getAsString());
        pattern.add("pattern", rules.get("pattern"));
        return new JsonObject[]{rule("required", requiredMessage), min, max, pattern};
    }

    /** The message of the first rule a new password breaks, or null. */
    String passwordProblem(String password) {
        for (JsonObject rule : passwordRules("Bitte ein Passwort angeben.")) {
            String type = rule.get("type").getAsString();
            boolean broken = type.equals("required") ? password.isEmpty()
                    : type.equals("min_length") ? password.length() < rule.get("min_length").getAsInt()
                    : type.equals("max_length") ? password.length() > rule.get("max_length").getAsInt()
                    : !password.matches(rule.get("pattern").getAsString());
            if (broken) {
                return rule.get("message").getAsString();
            }
        }
        return null;
    }

    static JsonObject equalTo(String field) {
        JsonObject equal = rule("equal_to_field", "Die Passwörter stimmen nicht überein.");
        equal.addProperty("field", field);
        return equal;
    }

    private JsonObject userLookup(ShopServer.Call call) {
        String username = call.body.has("username") ? call.body.get("username").getAsString() : "";
        JsonObject reply = new JsonObject();
        boolean known = users.containsKey(username);
        reply.addProperty("successful", known);
        reply.addProperty("message", known
                ? "Wir haben eine E-Mail zum Zurücksetzen des Passworts an " + username + " geschickt."
                : "Zu diesem Benutzernamen gibt es kein Kundenkonto.");
        return reply;
    }

    /** The customer's name and credit as one block. */
    private JsonObject serviceInfo(String username) {
        JsonObject user = users.get(username);
        String credit = new BigDecimal(user.get("credit").getAsString()).setScale(2).toPlainString().replace('.', ',') + " €";
        JsonArray elements = new JsonArray();
        elements.add(value("customer", "Kunde", user.get("name").getAsString()));
        elements.add(value("credit", "Guthaben", credit));
        return fields("items", elements);
    }

    static JsonObject rule(String type, String message) {
        JsonObject rule = new JsonObject();
        rule.addProperty("type", type);
        rule.addProperty("message", message);
        return rule;
    }

    /** An input field of the given field type (text, password ...) with its rules. */
    static JsonObject element(String type, String name, String label, JsonObject... validators) {
        JsonObject element = row("field", type, name, label);
        JsonArray list = new JsonArray();
        for (JsonObject v : validators) {
            list.add(v);
        }
        JsonObject properties = new JsonObject();
        properties.add("validators", list);
        element.add("properties", properties);
        return element;
    }

    static JsonObject row(String kind, String type, String name, String label) {
        JsonObject element = new JsonObject();
        element.addProperty("type", kind);
        element.addProperty("name", name);
        element.addProperty("label", label);
        JsonObject content = new JsonObject();
        content.addProperty("type", type);
        element.add("content", content);
        return element;
    }

    /** A row of the customer's account that shows a value. */
    static JsonObject value(String name, String label, String value) {
        JsonObject element = row("customer_credit", "customer_credit", name, label);
        JsonObject json = new JsonObject();
        json.addProperty("value", value);
        element.add("json", json);
        return element;
    }

    /** One block of elements under the given member, as a list of blocks. */
    static JsonObject fields(String member, JsonArray elements) {
        JsonObject block = new JsonObject();
        block.addProperty("product_id", -1);
        block.add("elements", elements);
        JsonArray blocks = new JsonArray();
        blocks.add(block);
        JsonObject reply = new JsonObject();
        reply.add(member, blocks);
        return reply;
    }
}
