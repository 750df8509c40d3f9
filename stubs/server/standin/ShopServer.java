package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the ticket shop server ("rentero", the AVV shop backends), under
 * /rentero/&lt;backend key&gt;/. It speaks the shop's signed JSON protocol: each POST carries
 * X-Eos-Date and X-Api-Signature = sign(sign(body)|host|port|path|X-Eos-Date|Content-Type|
 * Authorization|X-RenteRo-Anonymous|X-EOS-SSO|User-Agent), each reply X-Api-Signature =
 * sign(sign(body)|X-Eos-Date|Content-Type), sign being HMAC-SHA256 hex under the backend's key
 * (stubs/data/rentero/backends.json). Requests authenticate by Basic (user and password),
 * X-RenteRo-Anonymous: 1 or Bearer. The endpoints come from topic classes (ShopCatalogue,
 * ShopAccounts, ShopResources, ShopTickets, ShopLog, ShopCart, ShopPayments, ShopCustomers,
 * ShopTConnect), each registering its paths here; GET paths serve unsigned files, some of them
 * only under the Basic login the manifest hands out.
 */
public class ShopServer implements HttpHandler {

    /** A signed endpoint: the reply object (written as JSON) for a verified request. */
    public interface Endpoint {
        Object handle(Call call) throws ShopError;
    }

    /** A GET path: the raw bytes of the reply. */
    public interface FileEndpoint {
        byte[] handle(String backend, String path) throws ShopError;
    }

    /** A refused request: HTTP status and the error dialog the shop sends. */
    public static class ShopError extends Exception {
        final int status;
        final String title;
        String action;
        String actionLabel;

        public ShopError(int status, String title, String message) {
            super(message);
            this.status = status;
            this.title = title;
        }

        /** The dialog's button runs this action of the app. */
        ShopError withAction(String action, String label) {
            this.action = action;
            this.actionLabel = label;
            return this;
        }
    }

    /** One verified request. */
    public static class Call {
        public final String backend;
        public final String path;
        public final JsonObject body;
        /** The user of a Basic or Bearer login; null for anonymous or unauthenticated calls. */
        public final String user;
        public final boolean anonymous;

        Call(String backend, String path, JsonObject body, String user, boolean anonymous) {
            this.backend = backend;
            this.path = path;
            this.body = body;
            this.user = user;
            this.anonymous = anonymous;
        }

        public String requireUser() throws ShopError {
            if (user == null) {
                throw new ShopError(401, "Anmeldung erforderlich", "Bitte melden Sie sich an.");
            }
            return user;
        }
    }

    public static final Path DATA = Path.of("stubs", "data", "rentero");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The backends (stubs/data/rentero/backends.json), read when the server is made. */
    private static Map<String, JsonObject> backends;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, FileEndpoint> files = new HashMap<>();
    /** GET prefixes behind a Basic login: the Authorization header they accept. */
    private final Map<String, String> fileLogins = new HashMap<>();
    /** Bearer tokens of T-Connect logins, to their users. */
    final Map<String, String> tokens = new HashMap<>();
    final ShopAccounts accounts;
    final ShopCatalogue catalogue;
    final ShopResources resources;
    final ShopTickets tickets;
    public final ShopLog log;
    final ShopCart cart;
    final ShopPayments payments;
    public final ShopCustomers customers;
    final ShopTConnect tconnect;
    private volatile boolean forgeSignatures;

    public ShopServer() throws IOException {
        backends = read("backends.json", JsonObject.class).entrySet().stream()
                .collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue().getAsJsonObject()), Map::putAll);
        accounts = new ShopAccounts(this);
        resources = new ShopResources(this);
        catalogue = new ShopCatalogue(this);
        tickets = new ShopTickets(this);
        log = new ShopLog(this);
        cart = new ShopCart(this);
        payments = new ShopPayments(this);
        customers = new ShopCustomers(this);
        tconnect = new ShopTConnect(this);
    }

    static <T> T read(String file, Class<T> type) throws IOException {
        return GSON.fromJson(Files.readString(DATA.resolve(file), StandardCharsets.UTF_8), type);
    }

    public void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public void registerFile(String pathPrefix, FileEndpoint endpoint) {
        files.put(pathPrefix, endpoint);
    }

    public void protectFiles(String pathPrefix, String username, String password) {
        fileLogins.put(pathPrefix, "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * This stand-in's address for a backend, as the app's setting names it: each backend under a
     * name of its own for this machine (its host in backends.json), as two servers would be.
     */
    static String baseUrl(String backend) {
        return "http://" + host(backend) + ":" + StandInServer.PORT + "/rentero/" + backend + "/";
    }

    static String host(String backend) {
        return backends.get(backend).get("host").getAsString();
    }

    /** Signs replies with a key other than the backend's, as a forged or altered reply would be. */
    public void forgeSignatures(boolean forge) {
        forgeSignatures = forge;
    }

    public String cipherSecret(String backend) {
        return backends.get(backend).get("cipher_secret").getAsString();
    }

    String signatureKey(String backend) {
        return backends.get(backend).get("signature_key").getAsString();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getRawPath().split("/", 4);
            String backend = parts.length > 2 ? parts[2] : "";
            String path = parts.length > 3 ? parts[3] : "";
            if (!backends.containsKey(backend)) {
                send(ex, 404, "text/plain", "unknown backend".getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod())) {
                String query = ex.getRequestURI().getRawQuery();
                serveFile(ex, backend, query == null ? path : path + "?" + query);
            } else {
                serveSigned(ex, backend, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String backend, String path) throws IOException {
        for (Map.Entry<String, FileEndpoint> f : files.entrySet()) {
            if (path.startsWith(f.getKey())) {
                String login = fileLogins.get(f.getKey());
                if (login != null && !login.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + backend + "\"");
                    send(ex, 401, "text/plain", "login required".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                try {
                    send(ex, 200, "application/octet-stream", f.getValue().handle(backend, path));
                } catch (ShopError e) {
                    send(ex, e.status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
        }
        send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
    }

    private void serveSigned(HttpExchange ex, String backend, String path) throws IOException {
        String key = signatureKey(backend);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object reply;
        int status = 200;
        try {
            Call call = verify(ex, backend, path, body, key);
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                throw new ShopError(404, "Unbekannter Dienst", "Der Dienst " + path + " existiert nicht.");
            }
            reply = endpoint.handle(call);
        } catch (ShopError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("title", e.title);
            error.addProperty("message", e.getMessage());
            error.addProperty("action", e.action);
            error.addProperty("action_label", e.actionLabel);
            reply = error;
        }
        String json = GSON.toJson(reply);
        String date = httpDate(new Date());
        String type = "application/json; charset=utf-8";
        String signKey = forgeSignatures ? key + "-forged" : key;
        ex.getResponseHeaders().set("X-Eos-Date", date);
        ex.getResponseHeaders().set("X-Api-Signature", sign(sign(json, signKey) + "|" + date + "|" + type, signKey));
        send(ex, status, type, json.getBytes(StandardCharsets.UTF_8));
    }

    private Call verify(HttpExchange ex, String backend, String path, String body, String key) throws ShopError {
        var h = ex.getRequestHeaders();
        String date = h.getFirst("X-Eos-Date");
        try {
            httpDateFormat().parse(date == null ? "" : date);
        } catch (ParseException e) {
            throw new ShopError(400, "Ungültige Anfrage", "X-Eos-Date fehlt oder ist kein HTTP-Datum.");
        }
        String[] host = h.getFirst("Host").split(":");
        String auth = nz(h.getFirst("Authorization"));
        String anonymous = nz(h.getFirst("X-RenteRo-Anonymous"));
        String before = sign(body, key) + "|" + host[0] + "|" + (host.length > 1 ? host[1] : "80") + "|"
                + ex.getRequestURI().getRawPath() + "|" + date + "|" + nz(h.getFirst("Content-Type")) + "|";
        String after = "|" + anonymous + "|" + nz(h.getFirst("X-EOS-SSO")) + "|" + nz(h.getFirst("User-Agent"));
        String signature = nz(h.getFirst("X-Api-Signature"));
        // A client on the JVM signs the Authorization field empty: the JDK's HttpURLConnection
        // does not give that header back to getRequestProperty.
        if (!signature.equalsIgnoreCase(sign(before + auth + after, key))
                && !signature.equalsIgnoreCase(sign(before + after, key))) {
            throw new ShopError(403, "Ungültige Signatur", "Die Signatur der Anfrage stimmt nicht.");
        }
        JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String user = null;
        if (auth.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length < 2 || !accounts.checkPassword(credentials[0], credentials[1])) {
                throw new ShopError(401, "Anmeldung fehlgeschlagen", "Benutzername oder Passwort ist falsch.");
            }
            user = credentials[0];
        } else if (auth.startsWith("Bearer ")) {
            user = tokens.get(auth.substring(7));
            if (user == null) {
                throw new ShopError(401, "Anmeldung abgelaufen", "Bitte melden Sie sich erneut an.");
            }
        }
        return new Call(backend, path, json, user, "1".equals(anonymous));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    static String sign(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    static String httpDate(Date date) {
        return httpDateFormat().format(date);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
