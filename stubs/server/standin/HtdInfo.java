package standin;

import org.w3c.dom.Element;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

/**
 * HTD stand-in, region information for "generic.DownloadProzess": the disruption reports of a
 * region ("downloadStoerungsmeldung", stubs/data/htd/disruptions.xml) and its line-plan files
 * ("downloadFile", stubs/data/htd/files/KVP/NAME.TYPE, sent as Base64); and the region's web
 * pages (portals/web/x/KVP/[de/]NAME: terms, contact, privacy, registration) from stubs/data/htd/web.
 */
final class HtdInfo {
    private final Path files;
    private final Path web;
    private final List<Element> disruptions;

    HtdInfo(Path data) {
        files = data.resolve("files");
        web = data.resolve("web");
        disruptions = HtdServer.elements(HtdServer.load(data.resolve("disruptions.xml")).getDocumentElement(), "disruption");
    }

    void register(HtdServer server) {
        server.page("/htd/portals/web/x/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().substring("/htd/portals/web/x/".length()).split("/");
            Path page = web.resolve(path[path.length - 1]);
            if (path.length < 2 || !Files.isRegularFile(page)) {
                HtdServer.reply(exchange, 404, "text/plain", "Diese Seite gibt es nicht.");
            } else {
                HtdServer.reply(exchange, 200, "text/html", new String(Files.readAllBytes(page), "UTF-8").replace("{kvp}", path[0]));
            }
        });
        server.download("downloadStoerungsmeldung", (q, r, out) -> {
            String kvp = String.valueOf(HtdServer.number(q, "kvpId"));
            out.append("<stoerungen kvpId=\"").append(kvp).append("\">");
            for (Element d : disruptions) {
                if (d.getAttribute("kvpId").equals(kvp)) {
                    out.append("<stoerung date=\"").append(d.getAttribute("date")).append("\" text=\"")
                            .append(HtdServer.esc(d.getAttribute("text"))).append("\" url=\"")
                            .append(HtdServer.esc(d.getAttribute("url"))).append("\">")
                            .append(HtdServer.esc(d.getAttribute("html"))).append("</stoerung>");
                }
            }
            out.append("</stoerungen>");
        });
        server.download("downloadFile", (q, r, out) -> {
            int kvp = HtdServer.number(q, "kvpId");
            String name = q.getAttribute("fileName");
            String type = q.getAttribute("fileType");
            Path file = files.resolve(String.valueOf(kvp)).resolve(name + "." + type);
            if (!Files.isRegularFile(file)) {
                throw new HtdServer.Failure("Die Datei " + name + " gibt es nicht.");
            }
            try {
                out.append("<fileData kvpId=\"").append(kvp).append("\" name=\"").append(HtdServer.esc(name))
                        .append("\" type=\"").append(HtdServer.esc(type)).append("\">")
                        .append(Base64.getEncoder().encodeToString(Files.readAllBytes(file))).append("</fileData>");
            } catch (IOException e) {
                throw new HtdServer.Failure("Die Datei " + name + " ist nicht lesbar.");
            }
        });
    }
}
