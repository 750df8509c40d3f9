package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * HTD stand-in, tariffs: the tariff version of a region ("generic.TarifVersionProzess") and the
 * download chain of "generic.DownloadProzess": the tariff (products, top sellers, messages),
 * style, ticket template and logo for the requested screen size, the file list and the template
 * version, from stubs/data/htd/tariffs.xml. A region without a tariff is refused.
 */
final class HtdTariffs {
    private final Map<String, Element> tariffs = new HashMap<>();

    HtdTariffs(Path data) {
        for (Element t : HtdServer.elements(HtdServer.load(data.resolve("tariffs.xml")).getDocumentElement(), "tariff")) {
            tariffs.put(t.getAttribute("kvpId"), t);
        }
    }

    void register(HtdServer server) {
        server.process("generic.TarifVersionProzess", (data, r, out) -> {
            Element t = tariff(HtdServer.child(data, "getVersion"));
            out.append("<version kvpId=\"").append(t.getAttribute("kvpId")).append("\" tm=\"")
                    .append(t.getAttribute("version")).append("\"/>");
        });
        server.download("downloadTarife", this::tariff);
        server.download("downloadStyleInfo", (q, r, out) -> {
            Element t = tariff(q);
            out.append("<styleInfo kvpId=\"").append(t.getAttribute("kvpId")).append("\" color=\"")
                    .append(t.getAttribute("color")).append("\"/>");
        });
        server.download("downloadTemplate", (q, r, out) -> {
            Element t = tariff(q);
            int width = HtdServer.number(q, "width");
            int height = HtdServer.number(q, "height");
            out.append("<template kvpId=\"").append(t.getAttribute("kvpId")).append("\" version=\"")
                    .append(t.getAttribute("version")).append("\" width=\"").append(width).append("\" height=\"")
                    .append(height).append("\">").append(HtdServer.esc(t.getAttribute("name") + " " + width + "x" + height))
                    .append("</template>");
        });
        server.download("downloadLogo", (q, r, out) -> {
            Element t = tariff(q);
            out.append("<logo kvpId=\"").append(t.getAttribute("kvpId")).append("\">")
                    .append(logo(HtdServer.number(q, "width"), HtdServer.number(q, "height"), t.getAttribute("color")))
                    .append("</logo>");
        });
        server.download("downloadFileList", (q, r, out) -> {
            Element t = tariff(q);
            String type = q.getAttribute("fileType");
            out.append("<fileList kvpId=\"").append(t.getAttribute("kvpId")).append("\">");
            for (Element f : HtdServer.elements(t, "file")) {
                if (type.isEmpty() || type.equals("*") || type.equals(f.getAttribute("type"))) {
                    out.append("<file name=\"").append(HtdServer.esc(f.getAttribute("name"))).append("\" type=\"")
                            .append(f.getAttribute("type")).append("\" date=\"").append(f.getAttribute("date"))
                            .append("\"/>");
                }
            }
            out.append("</fileList>");
        });
        server.download("downloadVersionTemplate", (q, r, out) -> {
            Element t = tariff(q);
            out.append("<versionTemplate kvpId=\"").append(t.getAttribute("kvpId")).append("\" version=\"")
                    .append(t.getAttribute("version")).append("\"/>");
        });
    }

    private Element tariff(Element query) throws HtdServer.Failure {
        String kvp = query == null ? "" : query.getAttribute("kvpId");
        Element t = tariffs.get(kvp);
        if (t == null) {
            throw new HtdServer.Failure("Für die Region " + kvp + " liegen keine Tarifdaten vor.");
        }
        return t;
    }

    /** The tariff without its file list; with pvId only that product. */
    private void tariff(Element query, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        Element t = tariff(query);
        String pvId = query.getAttribute("pvId");
        out.append("<tarife");
        attributes(t, out);
        out.append(">");
        for (Node n = t.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !n.getNodeName().equals("file")) {
                Element e = (Element) n;
                if (pvId.isEmpty() || !e.getNodeName().equals("product") || e.getAttribute("id").equals(pvId)) {
                    out.append('<').append(e.getNodeName());
                    attributes(e, out);
                    out.append('>').append(HtdServer.esc(e.getTextContent())).append("</").append(e.getNodeName()).append('>');
                }
            }
        }
        out.append("</tarife>");
    }

    private static void attributes(Element e, StringBuilder out) {
        NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
            out.append(' ').append(a.item(i).getNodeName()).append("=\"").append(HtdServer.esc(a.item(i).getNodeValue()))
                    .append('"');
        }
    }

    /** A PNG of the requested size in the region's colour, as Base64. */
    private static String logo(int width, int height, String color) throws HtdServer.Failure {
        if (width < 1 || height < 1 || width > 2000 || height > 2000) {
            throw new HtdServer.Failure("Ungültige Logogröße");
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new HtdServer.Failure("Logo nicht erzeugt");
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
