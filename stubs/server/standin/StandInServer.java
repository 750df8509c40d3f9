package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for every server the app talks to, on this machine (http://localhost:8780/).
 * Each server it replaces is one part under its own path prefix; each part says at its top
 * what it stands in for. State lives in memory; data comes from stubs/data.
 * Run it alone with {@link #main}; tests call {@link #start()} and {@link #stop()}.
 */
public final class StandInServer {

    public static final int PORT = 8780;

    private static HttpServer server;
    private static final Map<String, HttpHandler> parts = new LinkedHashMap<>();

    private StandInServer() {
    }

    /** The parts, by path prefix. */
    private static Map<String, HttpHandler> parts() throws IOException {
        Map<String, HttpHandler> p = new LinkedHashMap<>();
        ShopServer shop = new ShopServer();
        p.put("/rentero/", shop);
        p.put("/pay/", shop.payments);
        p.put("/htd/", new HtdServer());
        p.put("/efa/", new EfaServer());
        p.put("/mentz/", new MentzServer());
        p.put("/booking/", new BookingServer());
        p.put("/push/", new PushServer());
        return p;
    }

    /** Starts the server once; later calls return at once. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        parts.clear();
        parts.putAll(parts());
        for (Map.Entry<String, HttpHandler> e : parts.entrySet()) {
            server.createContext(e.getKey(), e.getValue());
        }
        server.start();
    }

    /** The part serving this prefix (for tests that change its state). */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends HttpHandler> T part(String prefix) {
        return (T) parts.get(prefix);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in server on http://localhost:" + PORT + "/ " + parts.keySet());
    }
}
