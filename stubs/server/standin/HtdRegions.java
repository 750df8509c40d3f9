package standin;

import org.w3c.dom.Element;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * HTD stand-in, regions: "generic.ListOrganisationProzess" lists the organisations (regions) of
 * stubs/data/htd/organisations.xml: all of them, those whose name contains a search text ("*"
 * for all), or those within 30 km of a GPS position, nearest first.
 */
final class HtdRegions {
    private static final double RADIUS_KM = 30;

    private final List<Element> orgs;

    HtdRegions(Path data) {
        orgs = HtdServer.elements(HtdServer.load(data.resolve("organisations.xml")).getDocumentElement(), "org");
    }

    void register(HtdServer server) {
        server.process("generic.ListOrganisationProzess", this::list);
    }

    private void list(Element data, HtdServer.Request request, StringBuilder out) throws HtdServer.Failure {
        Element query = HtdServer.child(data, "listOrganisations");
        Element search = HtdServer.child(query, "search");
        Element gps = HtdServer.child(query, "gps");
        List<Element> found = new ArrayList<>();
        if (search != null) {
            String text = search.getTextContent().trim().toLowerCase(Locale.GERMAN);
            for (Element o : orgs) {
                if (text.equals("*") || o.getAttribute("name").toLowerCase(Locale.GERMAN).contains(text)) {
                    found.add(o);
                }
            }
        } else if (gps != null) {
            double lat = coordinate(gps, "latitude");
            double lon = coordinate(gps, "longitude");
            for (Element o : orgs) {
                if (distance(o, lat, lon) <= RADIUS_KM) {
                    found.add(o);
                }
            }
            found.sort(Comparator.comparingDouble(o -> distance(o, lat, lon)));
        } else {
            found.addAll(orgs);
        }
        out.append("<organisations>");
        for (Element o : found) {
            String kvp = o.getAttribute("kvpId");
            out.append("<org kvpId=\"").append(kvp).append("\" name=\"").append(HtdServer.esc(o.getAttribute("name")))
                    .append("\" pos=\"").append(orgs.indexOf(o)).append("\" params=\"")
                    .append(HtdServer.esc(o.getAttribute("params"))).append("\" active=\"true\" info=\"")
                    .append(HtdServer.esc(o.getAttribute("info"))).append("\" regUrl=\"").append(request.baseUrl)
                    .append("/portals/web/x/").append(kvp).append("/register.flow\"/>");
        }
        out.append("</organisations>");
    }

    private static double coordinate(Element gps, String name) throws HtdServer.Failure {
        Element e = HtdServer.child(gps, name);
        try {
            return Double.parseDouble(e.getTextContent().trim());
        } catch (RuntimeException x) {
            throw new HtdServer.Failure("Ungültige Position");
        }
    }

    /** Great-circle distance in km from an element with lat and lon. */
    static double distance(Element org, double lat, double lon) {
        double la1 = Math.toRadians(lat);
        double la2 = Math.toRadians(Double.parseDouble(org.getAttribute("lat")));
        double dLa = la2 - la1;
        double dLo = Math.toRadians(Double.parseDouble(org.getAttribute("lon")) - lon);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
