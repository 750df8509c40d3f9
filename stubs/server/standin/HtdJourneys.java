package standin;

import org.w3c.dom.Element;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * HTD stand-in, the journey query ("generic.AuskunftProzess", rqp "trip" or "dm"): the trips from
 * origin to destination by earliest arrival, or the departures at the origin, from the given time
 * on, on the network of the region (stubs/data/htd/network/KVP.json, in the journey planner's
 * format; its stops are those purchase.xml resolves), computed by the journey planner's EfaNetwork.
 */
final class HtdJourneys {
    private static final int COUNT = 4;

    private final Map<String, EfaNetwork> networks = new HashMap<>();

    HtdJourneys(Path data) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(data.resolve("network"), "*.json")) {
            for (Path f : files) {
                networks.put(f.getFileName().toString().replace(".json", ""), new EfaNetwork(f));
            }
        } catch (IOException e) {
            throw new IllegalStateException("no networks in " + data, e);
        }
    }

    void register(HtdServer server) {
        server.process("generic.AuskunftProzess", this::query);
    }

    private void query(Element data, HtdServer.Request r, StringBuilder out) throws HtdServer.Failure {
        Element q = HtdServer.child(data, "inf");
        EfaNetwork network = networks.get(HtdServer.text(q, "kvpId"));
        if (network == null) {
            throw new HtdServer.Failure("Für diese Region gibt es keine Fahrplanauskunft.");
        }
        EfaNetwork.Stop origin = stop(network, q, "origin");
        String time = HtdServer.text(q, "time");
        int minute;
        try {
            minute = EfaNetwork.minute(time.substring(time.indexOf('T') + 1, time.indexOf('T') + 6));
        } catch (RuntimeException e) {
            throw new HtdServer.Failure("Ungültige Zeit: " + time);
        }
        String rqp = HtdServer.text(q, "rqp");
        if (rqp.equals("dm")) {
            out.append("<departures>");
            for (EfaNetwork.Departure d : network.departures(origin, minute, COUNT)) {
                out.append("<departure time=\"").append(clock(d.time)).append("\" line=\"")
                        .append(HtdServer.esc(d.route.line.name)).append("\" direction=\"")
                        .append(HtdServer.esc(d.route.terminus().name)).append("\"/>");
            }
            out.append("</departures>");
        } else if (rqp.equals("trip")) {
            out.append("<trips>");
            for (EfaNetwork.Journey j : network.trips(origin, stop(network, q, "destination"), null, minute, COUNT)) {
                out.append("<trip dep=\"").append(clock(j.departure())).append("\" arr=\"").append(clock(j.arrival()))
                        .append("\">");
                for (EfaNetwork.Leg leg : j.legs) {
                    out.append("<leg line=\"").append(HtdServer.esc(leg.route.line.name)).append("\" from=\"")
                            .append(HtdServer.esc(leg.route.stops[leg.from].name)).append("\" to=\"")
                            .append(HtdServer.esc(leg.route.stops[leg.to].name)).append("\"/>");
                }
                out.append("</trip>");
            }
            out.append("</trips>");
        } else {
            throw new HtdServer.Failure("Unbekannte Anfrage: " + rqp);
        }
    }

    private static EfaNetwork.Stop stop(EfaNetwork network, Element q, String name) throws HtdServer.Failure {
        Element e = HtdServer.child(q, name);
        EfaNetwork.Stop stop = e == null ? null : network.stop(e.getTextContent().trim());
        if (stop == null) {
            throw new HtdServer.Failure("Unbekannte Haltestelle: " + (e == null ? "" : e.getAttribute("name")));
        }
        return stop;
    }

    private static String clock(int minute) {
        return String.format("%02d:%02d", minute / 60 % 24, minute % 60);
    }
}
