/*
 * Talks to the ticketing server and keeps its answers. Public methods build any JSON body on the
 * caller's thread, then inBackground starts a thread that runs call, a blocking request carrying
 * the token read from preferences. A failed call posts onTicketingError and returns null; a
 * successful one stores its answer under a preference key and posts the matching callback through
 * send. Sign-in must come first for token-bearing calls. loadProductList must have succeeded once
 * before syncTripTickets or convertOrderToProductData find any product.
 */
package com.ixvatro.efa.mentzticketing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.mentzticketing.MentzTicketingError.Process;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingUserData;
import com.ixvatro.efa.mentzticketing.requests.AbstractMentzTicketingRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's client of the ticketing server. The sign-in (token), the customer's data, credits
 * and orders and the product list are kept in the app's preferences, so every manager sees them;
 * calls run on their own thread and the manager's listeners hear the outcome on the main thread.
 * Server paths (under AppConfig.MentzTicketing_BaseUrl): POST /api/signin, GET /api/user,
 * /api/credits, /api/orders, /api/products, /api/time, POST /api/purchase, /api/purchase/credit,
 * /api/credits/charge.
 */
public class MentzTicketingManager
{
    /**
     * TOKEN holds the token string, USER_DATA the raw user answer, CREDITS a JSON object of credit
     * key to count, ORDERS a JSON array of orders, and PRODUCTS the whole product answer.
     */
    private static final String PREFERENCES = "MentzTicketing";
    private static final String TOKEN = "Token";
    private static final String USER_DATA = "UserData";
    private static final String CREDITS = "Credits";
    private static final String ORDERS = "Orders";
    private static final String PRODUCTS = "Products";
    /**
     * Gson instances are thread-safe, so the worker threads and the main thread share this one.
     */
    private static final Gson GSON = new Gson();

    /** The server's clock less the device's. */
    private static long serverTimeOffset;

    /**
     * Lets send deliver one callback to every listener with a single posted runnable.
     */
    private interface Event
    {
        void send(IMentzTicketingListener listener);
    }

    private final SharedPreferences preferences;
    /**
     * Callbacks go through this handler, so they run on the main thread even though results arrive
     * on worker threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so send's loop on the main thread can run while listeners are added or
     * removed, even by a listener inside its own callback.
     */
    private final List<IMentzTicketingListener> listeners = new CopyOnWriteArrayList<>();

    public MentzTicketingManager(Context context)
    {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Only empties the listener list. Running threads still finish and store their results, and
     * events already posted reach no listener.
     */
    public void destroy()
    {
        listeners.clear();
    }

    public void addMentzTicketingListener(IMentzTicketingListener listener)
    {
        // Skipping duplicates keeps each listener to one delivery per event.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeMentzTicketingListener(IMentzTicketingListener listener)
    {
        listeners.remove(listener);
    }

    public static SimpleDateFormat getTicketingSystemDateTimeFormat()
    {
        return systemFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    public static SimpleDateFormat getTicketingSystemDateFormat()
    {
        return systemFormat("yyyy-MM-dd");
    }

    /**
     * Builds a new SimpleDateFormat on each call because instances are not thread-safe. Locale.US
     * keeps digits fixed, and the system time zone makes text read and written in the server's
     * wall-clock time.
     */
    private static SimpleDateFormat systemFormat(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
        return format;
    }

    /** Now by the server's clock, as far as syncServerTime has learnt it. */
    public static long nowTimeStamp()
    {
        // serverTimeOffset stays zero until syncServerTime succeeds, so until then this is the
        // device clock.
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public boolean isSignedIn()
    {
        // Only checks that a token is kept; it does not ask the server whether the token is still
        // accepted.
        return getToken() != null;
    }

    public String getToken()
    {
        return preferences.getString(TOKEN, null);
    }

    /** Signs in, then loads the customer's data and credits; onSignIn(customer number) follows. */
    public void signIn(String username, String password)
    {
        final JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        inBackground(() -> {
            AbstractMentzTicketingRequest signIn = call(Process.SIGNIN, "/api/signin", body);
            if (signIn != null)
            {
                final String customerNumber = signIn.getAnswer().get("customerNumber").getAsString();
                // The token is stored before the fetches because call reads it back from
                // preferences. apply updates the in-memory preferences at once, so the fetches
                // already send it.
                preferences.edit().putString(TOKEN, signIn.getAnswer().get("token").getAsString()).apply();
                // Both fetches block on this thread, so onSignIn is posted after them. If one
                // fails, its onTicketingError is posted first and onSignIn still follows.
                fetchUserData();
                fetchCredits();
                send(listener -> listener.onSignIn(customerNumber));
            }
        });
    }

    /** Forgets the sign-in and everything kept for the customer. */
    public void signOut()
    {
        // Runs on the caller's thread with no server call; the product list stays, since it is not
        // tied to the customer.
        preferences.edit().remove(TOKEN).remove(USER_DATA).remove(CREDITS).remove(ORDERS).apply();
        send(IMentzTicketingListener::onSignOut);
    }

    /** The products by category; the kept list unless forceReload or none is kept. */
    public void loadProductList(boolean forceReload)
    {
        final String kept = preferences.getString(PRODUCTS, null);
        if (!forceReload && kept != null)
        {
            // Even the kept answer goes through send, so the callback always comes later on the
            // main thread, never inside this call.
            send(listener -> listener.onProductListLoaded(parseProducts(kept)));
            return;
        }
        inBackground(() -> {
            AbstractMentzTicketingRequest products = call(Process.LISTPRODUCTS, "/api/products", null);
            if (products != null)
            {
                // The answer is kept as raw text and parsed again on every read.
                final String answer = products.getAnswer().toString();
                preferences.edit().putString(PRODUCTS, answer).apply();
                send(listener -> listener.onProductListLoaded(parseProducts(answer)));
            }
        });
    }

    private static Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> parseProducts(String answer)
    {
        // LinkedHashMap keeps the categories in the server's order.
        Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> products = new LinkedHashMap<>();
        for (JsonElement category : JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("categories"))
        {
            List<MentzTicketingParentProduct> inCategory = new ArrayList<>();
            for (JsonElement product : category.getAsJsonObject().getAsJsonArray("products"))
            {
                inCategory.add(GSON.fromJson(product, MentzTicketingParentProduct.class).linkChildren());
            }
            products.put(GSON.fromJson(category, MentzTicketingProductCategory.class), inCategory);
        }
        return products;
    }

    /**
     * All products of the kept list, with the categories flattened; empty when loadProductList has
     * never succeeded.
     */
    private List<MentzTicketingParentProduct> keptProducts()
    {
        List<MentzTicketingParentProduct> all = new ArrayList<>();
        String kept = preferences.getString(PRODUCTS, null);
        if (kept != null)
        {
            for (List<MentzTicketingParentProduct> inCategory : parseProducts(kept).values())
            {
                all.addAll(inCategory);
            }
        }
        return all;
    }

    /** Loads the credits and the orders; onOrderListLoaded follows. */
    public void loadOrderList()
    {
        inBackground(() -> {
            // Credits are fetched first so they are fresh when onOrderListLoaded arrives. A failed
            // credit fetch posts an error, but the orders are still loaded.
            fetchCredits();
            AbstractMentzTicketingRequest orders = call(Process.LISTORDERS, "/api/orders", null);
            if (orders != null)
            {
                // Only the orders array is kept, replacing the previous list. Listeners get it
                // read back from preferences through getPurchasedTickets.
                preferences.edit().putString(ORDERS, orders.getAnswer().getAsJsonArray("orders").toString()).apply();
                final List<MentzTicketingPurchasedTicket> loaded = getPurchasedTickets();
                send(listener -> listener.onOrderListLoaded(loaded));
            }
        });
    }

    /** The kept credits by credit key (empty when none are kept). */
    public Map<String, Integer> getUserCredits()
    {
        String kept = preferences.getString(CREDITS, null);
        // Returns a new empty map when nothing is kept, so callers never get null; the
        // LinkedHashMap keeps the server's key order.
        return kept == null ? new HashMap<String, Integer>() : GSON.<Map<String, Integer>>fromJson(kept, new TypeToken<LinkedHashMap<String, Integer>>() {}.getType());
    }

    /** The kept orders, newest first. */
    public List<MentzTicketingPurchasedTicket> getPurchasedTickets()
    {
        String kept = preferences.getString(ORDERS, null);
        return kept == null ? new ArrayList<MentzTicketingPurchasedTicket>() : GSON.<List<MentzTicketingPurchasedTicket>>fromJson(kept, new TypeToken<ArrayList<MentzTicketingPurchasedTicket>>() {}.getType());
    }

    /** The kept customer data or null; with reload, fresh data is fetched for the next call. */
    public MentzTicketingUserData getUserData(boolean reload)
    {
        // The fetch runs on its own thread, so this call returns the value kept before it, and no
        // callback reports when the new data is stored.
        if (reload && isSignedIn())
        {
            inBackground(this::fetchUserData);
        }
        String kept = preferences.getString(USER_DATA, null);
        return kept == null ? null : GSON.fromJson(kept, MentzTicketingUserData.class);
    }

    /** Drops the kept customer data (changed on the server) and fetches it again. */
    public void resetUserData()
    {
        // With the data removed first, the getUserData call below returns null and, if signed in,
        // starts the fetch.
        preferences.edit().remove(USER_DATA).apply();
        getUserData(true);
    }

    /**
     * Runs on a worker thread. On failure the old kept data stays and the listeners hear the
     * error.
     */
    private void fetchUserData()
    {
        AbstractMentzTicketingRequest user = call(Process.GETUSERDATA, "/api/user", null);
        if (user != null)
        {
            preferences.edit().putString(USER_DATA, user.getAnswer().toString()).apply();
        }
    }

    /**
     * Like fetchUserData: the whole answer object is kept as the key-to-count map, and a failure
     * keeps the old credits.
     */
    private void fetchCredits()
    {
        AbstractMentzTicketingRequest credits = call(Process.GETUSERCREDIT, "/api/credits", null);
        if (credits != null)
        {
            preferences.edit().putString(CREDITS, credits.getAnswer().toString()).apply();
        }
    }

    /** Learns the server's clock for nowTimeStamp; a failed try keeps what was learnt before. */
    public void syncServerTime()
    {
        inBackground(() -> {
            // The offset is the server time minus the midpoint of send and receive, which assumes
            // equal delay both ways. Sent at 1000, back at 1200, with a server time of 1500, gives
            // 1500 - 1100 = 400.
            long sent = System.currentTimeMillis();
            // Built directly rather than through call, with no process or token, so a failure
            // sends no error to the listeners.
            AbstractMentzTicketingRequest time = new AbstractMentzTicketingRequest(null, "/api/time", null, null, null) {};
            time.run();
            if (time.isSuccessful())
            {
                serverTimeOffset = time.getAnswer().get("time").getAsLong() - (sent + System.currentTimeMillis()) / 2;
            }
        });
    }

    /**
     * Gives each of the trip's tickets (global value Tickets) that a product sells, by its key and
     * units, that product with the trip's zones and, where the product's options take one, its
     * origin stop.
     */
    @SuppressWarnings("unchecked")
    public void syncTripTickets(Trip trip)
    {
        // The tickets come from the global value, not from the trip; nothing happens when either
        // is missing.
        List<Ticket> tickets = (List<Ticket>) GlobalDataManager.getInstance().getGlobalValue("Tickets");
        if (tickets == null || trip == null)
        {
            return;
        }
        HashMap<String, String> options = new HashMap<>();
        // zoneFrom and zoneTo are the first and last tariff zones. A one-zone trip gets the same
        // value in both; a trip without zones gets neither.
        if (!trip.getTariffZones().isEmpty())
        {
            options.put("zoneFrom", trip.getTariffZones().get(0));
            options.put("zoneTo", trip.getTariffZones().get(trip.getTariffZones().size() - 1));
        }
        for (MentzTicketingParentProduct product : keptProducts())
        {
            // A copy per product keeps one product's originStop out of the other products'
            // options; all children of a product share this map.
            HashMap<String, String> productOptions = new HashMap<>(options);
            for (MentzTicketingCustomOption option : product.getCustomOptions())
            {
                if (option.getName().equals("originStop"))
                {
                    productOptions.put("originStop", trip.getOrigin().getNameWithoutPlatform());
                }
            }
            for (MentzTicketingChildProduct child : product.getChildren())
            {
                for (Ticket ticket : tickets)
                {
                    // A child with null units never matches. When several products or children
                    // match one ticket, setTicketExtension is called once per match, in loop
                    // order.
                    if (ticket.getKey().equals(product.getEfaTicketKey()) && child.getUnits() != null && child.getUnits().equals(ticket.getUnits()))
                    {
                        ticket.setTicketExtension(new MentzTicketExtension(new MentzTicketingProductData(product, child.getSku(), productOptions)));
                    }
                }
            }
        }
    }

    /** The product of an order with the order's options but its validity, to buy it again; null if no longer sold. */
    public MentzTicketingProductData convertOrderToProductData(MentzTicketingPurchasedTicket order)
    {
        HashMap<String, String> options = new HashMap<>();
        for (Map.Entry<MentzTicketingCustomOption, Object> option : order.getCustomOptions().entrySet())
        {
            // Options whose names start with valid are left out so the new purchase gets a fresh
            // validity; all other values are cast to String.
            if (!option.getKey().getName().startsWith("valid"))
            {
                options.put(option.getKey().getName(), (String) option.getValue());
            }
        }
        for (MentzTicketingParentProduct product : keptProducts())
        {
            for (MentzTicketingChildProduct child : product.getChildren())
            {
                // The first child with the order's sku wins; the result is null when the kept
                // product list lacks it or was never loaded.
                if (child.getSku().equals(order.getSku()))
                {
                    return new MentzTicketingProductData(product, child.getSku(), options);
                }
            }
        }
        return null;
    }

    /** Buys the items, paid through LogPay; onPurchaseCompleted follows. */
    public void purchaseTickets(List<MentzTicketingShoppingCartItem> items)
    {
        // The body is built here on the caller's thread, so later changes to the items do not
        // reach the request.
        final JsonObject body = new JsonObject();
        JsonArray array = new JsonArray();
        for (MentzTicketingShoppingCartItem item : items)
        {
            array.add(itemJson(item));
        }
        body.add("items", array);
        inBackground(() -> purchase("/api/purchase", body));
    }

    /** Buys the item with the customer's credits; onPurchaseCompleted follows. */
    public void purchaseCreditTicket(MentzTicketingShoppingCartItem item)
    {
        final JsonObject body = itemJson(item);
        inBackground(() -> purchase("/api/purchase/credit", body));
    }

    private void purchase(String path, JsonObject body)
    {
        // Both purchase paths report failure as Process.PURCHASE.
        AbstractMentzTicketingRequest purchase = call(Process.PURCHASE, path, body);
        if (purchase != null)
        {
            JsonArray orders = purchase.getAnswer().getAsJsonArray("orders");
            String kept = preferences.getString(ORDERS, null);
            if (kept != null)
            {
                // Kept orders go after the new ones, so the newest stay first.
                orders.addAll(JsonParser.parseString(kept).getAsJsonArray());
            }
            SharedPreferences.Editor editor = preferences.edit().putString(ORDERS, orders.toString());
            // Only answers that carry credits, such as a credit purchase, update the kept credits;
            // both keys are written with one apply.
            if (purchase.getAnswer().has("credits"))
            {
                editor.putString(CREDITS, purchase.getAnswer().get("credits").toString());
            }
            editor.apply();
            send(IMentzTicketingListener::onPurchaseCompleted);
        }
    }

    /** Buys the item's packs of credit, paid through LogPay; onCreditCharged follows. */
    public void chargeCredits(MentzTicketingShoppingCartItem item)
    {
        final JsonObject body = new JsonObject();
        // Only the sku and quantity are sent; the item's options are not.
        body.addProperty("sku", item.getSku());
        body.addProperty("quantity", item.getQuantity());
        inBackground(() -> {
            AbstractMentzTicketingRequest charge = call(Process.CHARGECREDITS, "/api/credits/charge", body);
            if (charge != null)
            {
                preferences.edit().putString(CREDITS, charge.getAnswer().get("credits").toString()).apply();
                send(IMentzTicketingListener::onCreditCharged);
            }
        });
    }

    /**
     * Values become text through String.valueOf, so a null option is sent as the text null. getSku
     * is overridden by the credit item, so a credit item sends its credit product's sku.
     */
    private static JsonObject itemJson(MentzTicketingShoppingCartItem item)
    {
        JsonObject json = new JsonObject();
        json.addProperty("sku", item.getSku());
        json.addProperty("quantity", item.getQuantity());
        JsonObject options = new JsonObject();
        for (Map.Entry<String, Object> option : item.getCustomOptions().entrySet())
        {
            options.addProperty(option.getKey(), String.valueOf(option.getValue()));
        }
        json.add("options", options);
        return json;
    }

    /** Runs a call with the customer's token on this thread; on failure the listeners hear the error and null comes back. */
    private AbstractMentzTicketingRequest call(Process process, String path, JsonObject body)
    {
        // The token is read again for each call, so a sign-out between calls takes effect at once.
        AbstractMentzTicketingRequest request = new AbstractMentzTicketingRequest(process, path, getToken(), body, null) {};
        // run returns only when the request is done, and every caller reaches call through
        // inBackground.
        request.run();
        if (!request.isSuccessful())
        {
            final MentzTicketingError error = request.createMentzTicketingError();
            send(listener -> listener.onTicketingError(error));
            return null;
        }
        return request;
    }

    private static void inBackground(Runnable job)
    {
        // A new thread for each job, with no queue, so jobs can overlap and the last apply to a
        // key wins.
        new Thread(job, "MentzTicketingManager").start();
    }

    private void send(final Event event)
    {
        // The listener list is read when the runnable runs, not when send is called, so a listener
        // added in between still hears the event.
        mainHandler.post(() -> {
            for (IMentzTicketingListener listener : listeners)
            {
                event.send(listener);
            }
        });
    }
}
