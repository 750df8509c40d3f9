package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the push notification server under /push/: it keeps the registered devices, their
 * push service tokens and line subscriptions in memory (it sends no messages). JSON bodies;
 * a device is named by the id that registration gave.
 * <ul>
 * <li>POST Push/Device/Register {OsType, OsVersion, Token}: the device id (a number), the same
 * one again for a token already registered</li>
 * <li>POST Push/Device/Id {OsType, Token}: the id registered for the token, 0 for none</li>
 * <li>GET Push/Device/Delete/{id}: forgets the device with its subscriptions</li>
 * <li>POST Push/MessageBus/Subscribe|Unsubscribe/Service/{id} ["net:branchId", ...]: adds or
 * removes them, answers the device's subscriptions</li>
 * </ul>
 * An unknown device id gets 404, a body without what the call needs 400.
 */
public final class PushServer implements HttpHandler {

    /** A registered device. */
    private static final class Device {
        final int id;
        final String osType;
        final String token;
        final Set<String> services = new TreeSet<>();

        Device(int id, String osType, String token) {
            this.id = id;
            this.osType = osType;
            this.token = token;
        }
    }

    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<String, Device> byToken = new HashMap<>();
    private int nextId = 1;

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring("/push/".length()).split("/");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            String answer = answer(path, body.isEmpty() ? null : JsonParser.parseString(body));
            HtdServer.reply(ex, answer == null ? 404 : 200, "application/json", answer == null ? "" : answer);
        } catch (RuntimeException bad) {
            HtdServer.reply(ex, 400, "application/json", "");
        }
    }

    /** The answer's body, null for an unknown device or call. */
    private String answer(String[] path, JsonElement in) {
        String call = String.join("/", path);
        if (call.equals("Push/Device/Register")) {
            String token = in.getAsJsonObject().get("Token").getAsString();
            if (token.isEmpty()) {
                throw new IllegalArgumentException("no token");
            }
            Device d = byToken.computeIfAbsent(token, t -> new Device(nextId++, in.getAsJsonObject().get("OsType").getAsString(), t));
            devices.put(d.id, d);
            return String.valueOf(d.id);
        }
        if (call.equals("Push/Device/Id")) {
            Device d = byToken.get(in.getAsJsonObject().get("Token").getAsString());
            return String.valueOf(d == null ? 0 : d.id);
        }
        Device d = path.length < 2 ? null : devices.get(parseId(path[path.length - 1]));
        if (d == null) {
            return null;
        }
        String kind = call.substring(0, call.lastIndexOf('/'));
        switch (kind) {
            case "Push/Device/Delete" -> {
                devices.remove(d.id);
                byToken.remove(d.token);
                return "true";
            }
            case "Push/MessageBus/Subscribe/Service", "Push/MessageBus/Unsubscribe/Service" -> {
                return change(d.services, kind.contains("/Subscribe/"), in.getAsJsonArray());
            }
            default -> {
                return null;
            }
        }
    }

    private static String change(Set<String> subscriptions, boolean subscribe, JsonArray ids) {
        for (JsonElement id : ids) {
            if (subscribe) {
                subscriptions.add(id.getAsString());
            } else {
                subscriptions.remove(id.getAsString());
            }
        }
        JsonArray out = new JsonArray();
        subscriptions.forEach(out::add);
        return out.toString();
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException notANumber) {
            return -1;
        }
    }

    /** The services (lines) the device with this id subscribed, null for an unknown device (for tests). */
    public synchronized Set<String> services(String deviceId) {
        Device d = devices.get(parseId(deviceId));
        return d == null ? null : new TreeSet<>(d.services);
    }
}
