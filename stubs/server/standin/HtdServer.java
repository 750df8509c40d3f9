package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the HTD ticket server's "mservice" dataportal (under /htd/): a POST to
 * .../portals/dataportal carries an mserviceRequest; each process it names is answered in one
 * mserviceResponse, computed from the data in stubs/data/htd. The processes come from topic
 * classes (HtdRegions, HtdTariffs, HtdPurchase, HtdAccounts, HtdInfo, HtdJourneys);
 * "generic.DownloadProzess" is answered by the handler of its data element (downloadTarife,
 * downloadFileList, ...). A failed process answers {@code <mode>10</mode><err>text</err>}. Other
 * portals are pages of the topic classes (HtdPurchase).
 */
public final class HtdServer implements HttpHandler {

    /** Answers one process: its data element in, the content of its reply out. */
    interface Process {
        void answer(Element data, Request request, StringBuilder out) throws Failure;
    }

    /** A process the server refuses, with the text the user sees. */
    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    /** What a handler may need of the request: the server's own base URL, the alias, its PIN hash and the device. */
    static final class Request {
        final String baseUrl;
        final String alias;
        final String scode;
        final String device;

        Request(String baseUrl, String alias, String scode, String device) {
            this.baseUrl = baseUrl;
            this.alias = alias;
            this.scode = scode;
            this.device = device;
        }
    }

    private final Map<String, Process> processes = new HashMap<>();
    private final Map<String, Process> downloads = new HashMap<>();
    private final Map<String, HttpHandler> pages = new HashMap<>();
    private final List<String> answered = Collections.synchronizedList(new ArrayList<>());

    public HtdServer() {
        this(Paths.get("stubs/data/htd"));
    }

    public HtdServer(Path data) {
        new HtdRegions(data).register(this);
        new HtdTariffs(data).register(this);
        new HtdPurchase(data).register(this);
        new HtdInfo(data).register(this);
        new HtdAccounts(data).register(this);
        new HtdJourneys(data).register(this);
        process("generic.DownloadProzess", this::download);
    }

    void process(String act, Process p) {
        processes.put(act, p);
    }

    void download(String element, Process p) {
        downloads.put(element, p);
    }

    /** A page at this path, or under it when the path ends with "/". */
    void page(String path, HttpHandler h) {
        pages.put(path, h);
    }

    /** Each process answered so far, as "act" or, for downloads, "act:element". */
    public List<String> answered() {
        return answered;
    }

    private void download(Element data, Request request, StringBuilder out) throws Failure {
        Element what = firstElement(data);
        Process p = what == null ? null : downloads.get(what.getNodeName());
        if (p == null) {
            throw new Failure("Unbekannter Download: " + (what == null ? "" : what.getNodeName()));
        }
        answered.add("generic.DownloadProzess:" + what.getNodeName());
        p.answer(what, request, out);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        HttpHandler page = pages.get(path);
        for (Map.Entry<String, HttpHandler> e : pages.entrySet()) {
            if (page == null && e.getKey().endsWith("/") && path.startsWith(e.getKey())) {
                page = e.getValue();
            }
        }
        byte[] body;
        int status = 200;
        if (path.equals("/htd/portals/dataportal") && "POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/htd";
                body = answer(in, base).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                body = ("<mserviceResponse error=\"1\"><error>" + esc("Anfrage unlesbar: " + e.getMessage())
                        + "</error></mserviceResponse>").getBytes(StandardCharsets.UTF_8);
            }
        } else if (page != null) {
            page.handle(exchange);
            return;
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        reply(exchange, status, "text/xml", body);
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(InputStream in, String base) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse version=\"2.0.2\">");
        Element device = (Element) doc.getElementsByTagName("device").item(0);
        for (Element p : elements(doc.getDocumentElement(), "process")) {
            String act = p.getAttribute("act");
            Element data = child(p, "data");
            Element ident = child(p, "ident");
            Request request = new Request(base, text(ident, "alias"), text(ident, "scode"),
                    device == null ? "" : device.getAttribute("deviceId"));
            StringBuilder reply = new StringBuilder();
            try {
                Process handler = processes.get(act);
                if (handler == null) {
                    throw new Failure("Unbekannter Prozess: " + act);
                }
                if (!act.equals("generic.DownloadProzess")) {
                    answered.add(act);
                }
                handler.answer(data, request, reply);
            } catch (Failure f) {
                reply.setLength(0);
                reply.append("<mode>10</mode><err>").append(esc(f.getMessage())).append("</err>");
            }
            out.append("<process id=\"").append(esc(p.getAttribute("id"))).append("\" act=\"").append(esc(act))
                    .append("\">").append(reply).append("</process>");
        }
        return out.append("</mserviceResponse>").toString();
    }

    static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The elements of this name below the parent, in document order. */
    static List<Element> elements(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /** The trimmed text of the child element; "" without it. */
    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    static Element firstElement(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    static int number(Element e, String attribute) throws Failure {
        try {
            return Integer.parseInt(e.getAttribute(attribute).trim());
        } catch (NumberFormatException x) {
            throw new Failure("Ungültige Angabe " + attribute + ": " + e.getAttribute(attribute));
        }
    }

    static Document load(Path file) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
