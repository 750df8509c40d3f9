package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the T-Connect login servers of the manifest and the customers' T-Connect
 * permissions. The login page (tconnect/auth?server=ID) takes the customer's shop login and goes
 * on to the server's done URL with a one-time code, or with an error and its description;
 * booking/status trades the code for an access token (a Bearer login of ShopServer) and grants
 * the server's permission. booking/settings lists the logged-in customer's permissions as blocks,
 * each with a revoke field; booking/object revokes those sent as "revoke" (a T-Connect server's
 * permission with the customer's tokens).
 */
final class ShopTConnect {

    private final ShopServer shop;
    private final Map<String, JsonObject> servers = new HashMap<>();
    /** One-time codes of finished logins: server id and user. */
    private final Map<String, String[]> codes = new HashMap<>();

    ShopTConnect(ShopServer shop) throws IOException {
        this.shop = shop;
        for (JsonElement s : ShopServer.read("manifest.json", JsonObject.class).getAsJsonArray("servers")) {
            servers.put(s.getAsJsonObject().get("server_id").getAsString(), s.getAsJsonObject());
        }
        shop.registerFile("tconnect/auth", (backend, path) -> page(query(path).get("server")));
        shop.registerFile("tconnect/login", this::login);
        shop.register("booking/status", this::authorize);
        shop.register("booking/settings", call -> permissions(call.requireUser(), new JsonObject()));
        shop.register("booking/object", this::revoke);
    }

    private byte[] page(String server) throws ShopServer.ShopError {
        JsonObject s = server(server);
        return ("<html><body><h1>" + s.get("label").getAsString() + "</h1><form action=\"login\" method=\"get\">"
                + "<input type=\"hidden\" name=\"server\" value=\"" + server + "\"><input name=\"username\">"
                + "<input type=\"password\" name=\"password\"><button>Anmelden</button></form></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The form's answer: a page that goes on to the done URL with the code or the error. */
    private byte[] login(String backend, String path) throws ShopServer.ShopError {
        Map<String, String> q = query(path);
        JsonObject s = server(q.get("server"));
        String user = q.getOrDefault("username", "");
        boolean valid;
        try {
            valid = shop.accounts.checkPassword(user, q.getOrDefault("password", ""));
        } catch (ShopServer.ShopError e) {
            valid = false;
        }
        String target = ShopServer.baseUrl(backend) + s.get("done_path").getAsString() + "?";
        if (valid) {
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[]{q.get("server"), user});
            target += s.get("request_code_param").getAsString() + "=" + code;
        } else {
            target += s.get("request_error_param").getAsString() + "=access_denied&" + s.get("request_error_desc_param").getAsString()
                    + "=" + URLEncoder.encode("Benutzername oder Passwort ist falsch.", StandardCharsets.UTF_8);
        }
        return ("<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + target + "\"></head><body><a href=\""
                + target + "\">Weiter</a></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject authorize(ShopServer.Call call) throws ShopServer.ShopError {
        String[] login = codes.remove(ShopCustomers.text(call.body, "code"));
        if (login == null || !login[0].equals(ShopCustomers.text(call.body, "server_id"))) {
            throw new ShopServer.ShopError(400, "Anmeldung fehlgeschlagen", "Der Anmeldecode ist ungültig oder abgelaufen.");
        }
        String token = UUID.randomUUID().toString();
        shop.tokens.put(token, login[1]);
        JsonArray permissions = permissions(login[1]);
        String id = "tconnect-" + login[0];
        if (!permissions.toString().contains("\"" + id + "\"")) {
            JsonObject permission = new JsonObject();
            permission.addProperty("id", id);
            permission.addProperty("client", servers.get(login[0]).get("label").getAsString());
            permission.addProperty("scope", "Anmeldung in der App");
            permission.addProperty("since", LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
            permissions.add(permission);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("username", login[1]);
        reply.addProperty("refresh_token", UUID.randomUUID().toString());
        reply.addProperty("expires_at", System.currentTimeMillis() / 1000 + 3600);
        return reply;
    }

    /** {"items": one block a permission (client, scope and since, the revoke field)}. */
    private JsonObject permissions(String user, JsonObject reply) {
        JsonArray blocks = new JsonArray();
        for (JsonElement e : permissions(user)) {
            JsonObject p = e.getAsJsonObject();
            String id = p.get("id").getAsString();
            JsonArray elements = new JsonArray();
            elements.add(ShopAccounts.row("display", "display_headline", "client_" + id, p.get("client").getAsString()));
            elements.add(display("scope_" + id, p.get("scope").getAsString(), "seit " + p.get("since").getAsString()));
            JsonObject revoke = display(id, "", "Berechtigung entziehen");
            revoke.addProperty("group", "permissions");
            revoke.getAsJsonObject("content").addProperty("action", "revoke");
            elements.add(revoke);
            JsonObject block = new JsonObject();
            block.addProperty("product_id", -1);
            block.add("elements", elements);
            blocks.add(block);
        }
        reply.add("items", blocks);
        return reply;
    }

    private JsonArray permissions(String user) {
        JsonObject account = shop.accounts.users.get(user);
        if (!account.has("permissions")) {
            account.add("permissions", new JsonArray());
        }
        return account.getAsJsonArray("permissions");
    }

    private static JsonObject display(String name, String label, String text) {
        JsonObject element = ShopAccounts.row("display", "display_text", name, label);
        element.getAsJsonObject("content").addProperty("text", text);
        return element;
    }

    private JsonObject revoke(ShopServer.Call call) throws ShopServer.ShopError {
        String user = call.requireUser();
        JsonObject marked = call.body.has("permissions") ? call.body.getAsJsonObject("permissions") : new JsonObject();
        JsonArray permissions = permissions(user);
        StringBuilder revoked = new StringBuilder();
        for (int i = permissions.size() - 1; i >= 0; i--) {
            JsonObject p = permissions.get(i).getAsJsonObject();
            if ("revoke".equals(ShopCustomers.text(marked, p.get("id").getAsString()))) {
                permissions.remove(i);
                revoked.append(revoked.length() > 0 ? ", " : "").append(p.get("client").getAsString());
                if (p.get("id").getAsString().startsWith("tconnect-")) {
                    shop.tokens.values().removeIf(user::equals);
                }
            }
        }
        if (revoked.length() == 0) {
            throw new ShopServer.ShopError(400, "Keine Berechtigung gewählt", "Bitte wählen Sie die Berechtigung, die Sie entziehen möchten.");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Die Berechtigung für " + revoked + " wurde entzogen.");
        return permissions(user, reply);
    }

    private JsonObject server(String id) throws ShopServer.ShopError {
        JsonObject s = id == null ? null : servers.get(id);
        if (s == null) {
            throw new ShopServer.ShopError(404, "Unbekannter Server", "Kein T-Connect-Server " + id);
        }
        return s;
    }

    private static Map<String, String> query(String path) {
        return EfaServer.query(path.substring(path.indexOf('?') + 1));
    }
}
