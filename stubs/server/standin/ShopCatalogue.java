package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The shop stand-in's catalogue: products, categories, forms and presets computed from the AVV
 * catalogue (stubs/data/rentero/catalogue.json), the manifest (manifest.json: the hashes of
 * catalogue, presets and resources, the semesters around the request's date, holidays, the login
 * for the resource, colour and receipt files, the T-Connect servers), and both as static files,
 * AES/CBC with a zero IV over gzip under the backend's cipher secret.
 */
final class ShopCatalogue {

    private final ShopServer shop;
    private final JsonObject data;
    private final JsonObject settings;

    ShopCatalogue(ShopServer shop) throws IOException {
        this.shop = shop;
        this.data = ShopServer.read("catalogue.json", JsonObject.class);
        this.settings = ShopServer.read("manifest.json", JsonObject.class);
        shop.register("manifest", call -> manifest(call.backend));
        shop.register("products", call -> catalogue());
        shop.register("products/presets", call -> data.getAsJsonObject("presets"));
        shop.registerFile("static/", this::staticFile);
        JsonObject login = settings.getAsJsonObject("credentials");
        for (String prefix : new String[]{ShopResources.FILES, ShopTickets.COLORS, ShopCustomers.RECEIPTS}) {
            shop.protectFiles(prefix, login.get("username").getAsString(), login.get("password").getAsString());
        }
    }

    /** The catalogue's entry (prices, elements) of a product id, or null. */
    JsonObject product(int id) {
        for (JsonElement p : data.getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("id").getAsInt() == id) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** The catalogue's form element of this name. */
    JsonObject element(String name) {
        return data.getAsJsonObject("elements").getAsJsonObject(name);
    }

    String setting(String key) {
        return data.get(key).getAsString();
    }

    /** {"products": {id: product}} as the shop's product catalogue. */
    JsonObject catalogue() {
        JsonObject products = new JsonObject();
        int sort = 0;
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            products.add(p.get("id").getAsString(), product(p, sort++));
        }
        JsonObject catalogue = new JsonObject();
        catalogue.add("products", products);
        return catalogue;
    }

    private JsonObject product(JsonObject p, int sort) {
        int id = p.get("id").getAsInt();
        JsonObject category = category(p.get("category").getAsInt());
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Berlin"));
        JsonObject product = new JsonObject();
        product.addProperty("master_type", "ticket");
        product.addProperty("product_id", id);
        product.addProperty("ticket_name", p.get("name").getAsString());
        product.addProperty("ticket_matching_name", p.get("name").getAsString().toLowerCase());
        product.addProperty("ticket_description", p.get("description").getAsString());
        product.addProperty("vu_name", data.get("vu_name").getAsString());
        product.addProperty("vu_role", data.get("vu_role").getAsString());
        product.addProperty("sort_order", sort);
        product.addProperty("visible", true);
        product.addProperty("visible_in_productlist", true);
        product.addProperty("storable_as_favorite", true);
        product.addProperty("sale_date_from", today.minusYears(1) + " 00:00:00");
        product.addProperty("sale_date_to", today.plusYears(1) + " 23:59:59");
        JsonArray path = new JsonArray();
        path.add(category);
        product.add("categories_path", path);
        JsonArray elements = new JsonArray();
        for (JsonElement name : p.getAsJsonArray("elements")) {
            elements.add(data.getAsJsonObject("elements").get(name.getAsString()).deepCopy());
        }
        JsonObject block = new JsonObject();
        block.addProperty("product_id", id);
        block.add("elements", elements);
        JsonArray blocks = new JsonArray();
        blocks.add(block);
        product.add("layout_blocks", blocks);
        product.addProperty("anonymous", p.has("anonymous") && p.get("anonymous").getAsBoolean());
        product.addProperty("needs_authentication", p.has("needs_authentication") && p.get("needs_authentication").getAsBoolean());
        product.addProperty("currency", data.get("currency").getAsString());
        BigDecimal from = null;
        for (Map.Entry<String, JsonElement> price : p.getAsJsonObject("prices").entrySet()) {
            BigDecimal value = new BigDecimal(price.getValue().getAsString());
            from = from == null || value.compareTo(from) < 0 ? value : from;
        }
        product.addProperty("starting_price", from.toPlainString());
        if (p.has("top_seller")) {
            product.addProperty("top_seller", true);
            product.addProperty("top_seller_sort_order", p.get("top_seller").getAsInt());
            product.addProperty("top_seller_category_name", category.get("name").getAsString());
        }
        product.add("params", new JsonObject());
        return product;
    }

    private JsonObject category(int id) {
        for (JsonElement c : data.getAsJsonArray("categories")) {
            if (c.getAsJsonObject().get("id").getAsInt() == id) {
                return c.getAsJsonObject().deepCopy();
            }
        }
        throw new IllegalStateException("catalogue.json: no category " + id);
    }

    JsonObject manifest(String backend) {
        JsonObject manifest = new JsonObject();
        // each backend's catalogue has a hash of its own, as another server's would
        manifest.addProperty("product_hash", sha1(backend + ShopServer.GSON.toJson(catalogue())));
        manifest.addProperty("preset_hash", sha1(ShopServer.GSON.toJson(data.get("presets"))));
        manifest.addProperty("resource_hash", shop.resources.list(backend).get("backend_hash").getAsString());
        manifest.add("anonymous_type", settings.get("anonymous_type"));
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Berlin"));
        JsonObject group = new JsonObject();
        group.add("id", settings.get("semester_group"));
        JsonArray semesters = new JsonArray();
        LocalDate begin = LocalDate.of(today.getYear() - 1, 10, 1);
        while (semesters.size() < 2) {
            LocalDate next = begin.plusMonths(6);
            if (next.isAfter(today)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", (begin.getMonthValue() == 10 ? "Wintersemester " : "Sommersemester ") + begin.getYear());
                entry.addProperty("begin", begin + " 00:00:00");
                entry.addProperty("end", next.minusDays(1) + " 23:59:59");
                semesters.add(entry);
            }
            begin = next;
        }
        group.add("entries", semesters);
        JsonObject credential = settings.getAsJsonObject("credentials").deepCopy();
        credential.addProperty("protocol", "http");
        credential.addProperty("host", ShopServer.host(backend));
        credential.addProperty("port", StandInServer.PORT);
        JsonArray credentials = new JsonArray();
        credentials.add(credential);
        group.add("credentials", credentials);
        JsonArray groups = new JsonArray();
        groups.add(group);
        manifest.add("groups", groups);
        JsonArray holidays = new JsonArray();
        for (JsonElement day : settings.getAsJsonArray("holidays")) {
            holidays.add(today.getYear() + "-" + day.getAsString());
        }
        manifest.add("holidays", holidays);
        JsonArray servers = new JsonArray();
        for (JsonElement e : settings.getAsJsonArray("servers")) {
            JsonObject server = e.getAsJsonObject().deepCopy();
            server.addProperty("auth_uri", ShopServer.baseUrl(backend) + server.remove("auth_path").getAsString());
            server.addProperty("done_uri", ShopServer.baseUrl(backend) + server.remove("done_path").getAsString());
            servers.add(server);
        }
        manifest.add("servers", servers);
        return manifest;
    }

    /** static/manifest-LANG.bin and static/products-LANG.bin, for the catalogue's languages. */
    private byte[] staticFile(String backend, String path) throws ShopServer.ShopError {
        String name = path.substring("static/".length());
        int dash = name.lastIndexOf('-');
        String lang = dash < 0 ? "" : name.substring(dash + 1).replace(".bin", "");
        boolean known = false;
        for (JsonElement l : data.getAsJsonArray("languages")) {
            known |= l.getAsString().equals(lang);
        }
        JsonObject content = name.startsWith("manifest-") ? manifest(backend) : name.startsWith("products-") ? catalogue() : null;
        if (!known || content == null) {
            throw new ShopServer.ShopError(404, "Nicht gefunden", "Keine statische Datei " + name);
        }
        return encrypt(ShopServer.GSON.toJson(content), shop.cipherSecret(backend));
    }

    /** gzip, zero-padded to the AES block size, then AES/CBC/NoPadding with a zero IV. */
    static byte[] encrypt(String json, String secret) {
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(json.getBytes(StandardCharsets.UTF_8));
            }
            byte[] plain = zipped.toByteArray();
            plain = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
            byte[] key = secret.getBytes(StandardCharsets.UTF_8);
            key = Arrays.copyOf(key, key.length <= 16 ? 16 : key.length <= 24 ? 24 : 32);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(String text) {
        return sha1(text.getBytes(StandardCharsets.UTF_8));
    }

    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
