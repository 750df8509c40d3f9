package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The shop stand-in's resource files (images the shop's pages and tickets name): the list with
 * each file's SHA-1 (resources, its hash also in the manifest) and the files themselves under
 * files/, behind the login the manifest hands out. The files are those of
 * stubs/data/rentero/resources, named by their identifier.
 */
final class ShopResources {

    static final String FILES = "files/";
    private static final Path DIR = ShopServer.DATA.resolve("resources");

    ShopResources(ShopServer shop) {
        shop.register("resources", call -> list(call.backend));
        shop.registerFile(FILES, (backend, path) -> file(path.substring(FILES.length())));
    }

    /** {"backend_hash": hash of the list, "resources": [{identifier, hash, mimetype, size, url}]} */
    JsonObject list(String backend) {
        JsonArray resources = new JsonArray();
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.list(DIR)) {
            for (Path f : files.sorted().collect(Collectors.toList())) {
                String name = f.getFileName().toString();
                JsonObject r = resource(backend, name.substring(0, name.lastIndexOf('.')), FILES + name, Files.readAllBytes(f));
                all.append(r.get("identifier").getAsString()).append('=').append(r.get("hash").getAsString()).append(';');
                resources.add(r);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JsonObject list = new JsonObject();
        list.addProperty("backend_hash", ShopCatalogue.sha1(all.toString()));
        list.add("resources", resources);
        return list;
    }

    static JsonObject resource(String backend, String identifier, String path, byte[] content) {
        JsonObject r = new JsonObject();
        r.addProperty("identifier", identifier);
        r.addProperty("hash", ShopCatalogue.sha1(content));
        r.addProperty("mimetype", path.endsWith(".png") ? "image/png" : "application/octet-stream");
        r.addProperty("size", content.length);
        r.addProperty("url", ShopServer.baseUrl(backend) + path);
        return r;
    }

    private static byte[] file(String name) throws ShopServer.ShopError {
        Path f = DIR.resolve(name).normalize();
        if (!f.startsWith(DIR) || !Files.isRegularFile(f)) {
            throw new ShopServer.ShopError(404, "Nicht gefunden", "Keine Datei " + name);
        }
        try {
            return Files.readAllBytes(f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
