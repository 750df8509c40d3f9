package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the booking-on-demand server's personalization service under /booking/, with the
 * accounts of stubs/data/booking/accounts.json (kept in memory). The user signs each request with
 * HTTP Basic auth; a missing or wrong user name or password gets 401.
 * <ul>
 * <li>GET Personalization/OData/PersonalData: {"value": [the user's personal data]}</li>
 * </ul>
 */
public final class BookingServer implements HttpHandler {

    private static final String PERSONAL_DATA = "Personalization/OData/PersonalData";

    private final Map<String, JsonObject> accounts = new HashMap<>();

    public BookingServer() throws IOException {
        for (JsonElement a : JsonParser.parseString(Files.readString(Paths.get("stubs/data/booking/accounts.json"))).getAsJsonObject().getAsJsonArray("accounts")) {
            accounts.put(a.getAsJsonObject().get("UserName").getAsString(), a.getAsJsonObject());
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/booking/".length());
        JsonObject account = account(ex.getRequestHeaders().getFirst("Authorization"));
        if (!path.equals(PERSONAL_DATA)) {
            HtdServer.reply(ex, 404, "application/json", "{\"error\":\"unknown path\"}");
        } else if (account == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Personalization\"");
            HtdServer.reply(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
        } else if ("GET".equals(ex.getRequestMethod())) {
            JsonArray value = new JsonArray();
            value.add(account.get("PersonalData"));
            JsonObject out = new JsonObject();
            out.add("value", value);
            HtdServer.reply(ex, 200, "application/json", out.toString());
        } else {
            HtdServer.reply(ex, 405, "application/json", "{\"error\":\"method not allowed\"}");
        }
    }

    /** The account whose user name and password the Basic header carries, else null. */
    private JsonObject account(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
        int colon = pair.indexOf(':');
        JsonObject account = colon < 0 ? null : accounts.get(pair.substring(0, colon));
        return account != null && account.get("Password").getAsString().equals(pair.substring(colon + 1)) ? account : null;
    }
}
