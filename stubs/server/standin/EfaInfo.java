package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The journey-planner stand-in's line list, disruptions and map points (EfaServer registers them):
 * <ul>
 * <li>XML_LINELIST_REQUEST?lineName=text[&amp;mergeDir=1]: {"lines":[line]}, the lines whose
 * number or name holds the text, one per direction, or one per line with mergeDir=1.</li>
 * <li>XML_ADDINFO_REQUEST?itdDate: {"lines":[{line, disruptions:[{title, text}]}]}, the notices of
 * stubs/data/efa/disruptions.json valid on that day, by line.</li>
 * <li>XML_COORD_REQUEST?boundingBox=minX:minY:maxX:maxY[&amp;inclDrawClasses=a:b:|&amp;inclPOIHierarchy=a:b:]:
 * {"points":[place]}, the stops in the box and the POIs of stubs/data/efa/pois.json of those
 * kinds there (type poi_point).</li>
 * </ul>
 * A POI's id stands for its nearest stop in the other requests.
 */
final class EfaInfo {

    static final class Notice {
        List<String> lines;
        String from;
        String until;
        String title;
        String text;
    }

    static final class Poi {
        String id;
        String name;
        String drawClass;
        String hierarchy;
        double x;
        double y;
    }

    private final EfaNetwork network;
    private final List<Notice> notices;
    private final List<Poi> pois;

    EfaInfo(EfaNetwork network, Path data) {
        this.network = network;
        notices = read(data.resolve("disruptions.json"), new TypeToken<List<Notice>>() {});
        pois = read(data.resolve("pois.json"), new TypeToken<List<Poi>>() {});
    }

    private static <T> T read(Path file, TypeToken<T> type) {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, type.getType());
        } catch (IOException e) {
            throw new IllegalStateException("no data in " + file, e);
        }
    }

    /** The stop nearest to the POI of this id; null when there is no such POI. */
    EfaNetwork.Stop stopNear(String poiId) {
        for (Poi p : pois) {
            if (p.id.equals(poiId)) {
                return network.stops().stream().min(Comparator.comparingDouble(s -> Math.hypot(s.x - p.x, s.y - p.y))).orElse(null);
            }
        }
        return null;
    }

    JsonObject lineList(Map<String, String> q) {
        String text = q.getOrDefault("lineName", "").trim().toLowerCase(Locale.GERMAN);
        boolean merge = "1".equals(q.get("mergeDir"));
        JsonArray lines = new JsonArray();
        for (EfaNetwork.Route r : network.routes()) {
            boolean found = r.line.number.toLowerCase(Locale.GERMAN).contains(text) || r.line.name.toLowerCase(Locale.GERMAN).contains(text);
            if (!text.isEmpty() && found && (!merge || r.direction == 0)) {
                JsonObject line = EfaServer.line(r);
                if (merge) {
                    line.addProperty("efaLineId", r.line.id);
                    line.addProperty("destination", line.get("description").getAsString());
                }
                lines.add(line);
            }
        }
        JsonObject o = new JsonObject();
        o.add("lines", lines);
        return o;
    }

    JsonObject disruptions(Map<String, String> q) {
        LocalDate day = EfaServer.time(q).toLocalDate();
        Map<String, JsonObject> byLine = new LinkedHashMap<>();
        for (Notice n : notices) {
            if (day.isBefore(LocalDate.parse(n.from)) || day.isAfter(LocalDate.parse(n.until))) {
                continue;
            }
            for (String id : n.lines) {
                JsonObject entry = byLine.computeIfAbsent(id, k -> {
                    JsonObject e = new JsonObject();
                    e.add("line", EfaServer.line(route(k)));
                    e.add("disruptions", new JsonArray());
                    return e;
                });
                JsonObject d = new JsonObject();
                d.addProperty("title", n.title);
                d.addProperty("text", n.text);
                entry.getAsJsonArray("disruptions").add(d);
            }
        }
        JsonArray lines = new JsonArray();
        byLine.values().forEach(lines::add);
        JsonObject o = new JsonObject();
        o.add("lines", lines);
        return o;
    }

    private EfaNetwork.Route route(String lineId) {
        for (EfaNetwork.Route r : network.routes()) {
            if (r.line.id.equals(lineId) && r.direction == 0) {
                return r;
            }
        }
        throw new IllegalStateException("no line " + lineId);
    }

    JsonObject points(Map<String, String> q) {
        String[] box = q.getOrDefault("boundingBox", "").split(":");
        if (box.length != 4) {
            throw new IllegalArgumentException("boundingBox=minX:minY:maxX:maxY needed");
        }
        double[] b = new double[4];
        for (int i = 0; i < 4; i++) {
            b[i] = Double.parseDouble(box[i]);
        }
        JsonArray points = new JsonArray();
        for (EfaNetwork.Stop s : network.stops()) {
            if (inside(b, s.x, s.y)) {
                points.add(EfaServer.odv(s, null, null));
            }
        }
        String classes = q.get("inclDrawClasses");
        String hierarchies = q.get("inclPOIHierarchy");
        for (Poi p : pois) {
            boolean kind = classes != null && (":" + classes).contains(":" + p.drawClass + ":")
                    || hierarchies != null && (":" + hierarchies).contains(":" + p.hierarchy + ":");
            if (kind && inside(b, p.x, p.y)) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "poi_point");
                o.addProperty("id", p.id);
                o.addProperty("statelessId", p.id);
                o.addProperty("name", p.name);
                o.addProperty("coordX", p.x);
                o.addProperty("coordY", p.y);
                points.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("points", points);
        return o;
    }

    private static boolean inside(double[] b, double x, double y) {
        return x >= b[0] && y >= b[1] && x <= b[2] && y <= b[3];
    }
}
