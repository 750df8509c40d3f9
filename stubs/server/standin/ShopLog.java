package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop stand-in's log upload (log): it keeps the events the app sends, per backend. While a
 * test switches it off it answers 503, as the shop does when its log store is down.
 */
public final class ShopLog {

    private final List<JsonObject> received = new ArrayList<>();
    private volatile boolean available = true;

    ShopLog(ShopServer shop) {
        shop.register("log", this::upload);
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** The events received so far (each with its backend). */
    public synchronized List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    private synchronized JsonObject upload(ShopServer.Call call) throws ShopServer.ShopError {
        if (!available) {
            throw new ShopServer.ShopError(503, "Wartung", "Das Protokoll kann gerade nicht angenommen werden.");
        }
        JsonArray logs = call.body.has("logs") ? call.body.getAsJsonArray("logs") : new JsonArray();
        for (JsonElement e : logs) {
            JsonObject event = e.getAsJsonObject().deepCopy();
            event.addProperty("backend", call.backend);
            received.add(event);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("received", logs.size());
        return reply;
    }
}
