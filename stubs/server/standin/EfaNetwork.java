package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The journey planner's network for the EFA stand-in, read from stubs/data/efa/network.json:
 * stops (id, name, fare zone, coordinates), streets of the area (name, coordinates), lines (stops
 * with the minutes from the terminus and the platform in each direction; the first and last run
 * from the terminus and the minutes between runs, each direction alike) and tickets (a fare for
 * each number of zones, "K" for a short trip of at most shortTripMaxStops stops). Times are minutes from the start of the asked
 * day; the timetable runs on that day and the next. Trips are found by earliest arrival
 * (connection scan), with changeMinutes at each change and, of equal arrivals, the fewest legs
 * boarded as late as may be.
 */
final class EfaNetwork {

    static final class Stop {
        String id;
        String name;
        String zone;
        double x;
        double y;
        transient int index;
    }

    static final class Line {
        String id;
        String number;
        String name;
        String first;
        String last;
        int every;
        /** Stop id, minutes from the terminus, platform there way out, platform on the way back. */
        List<List<String>> stops;
    }

    static final class Street {
        String name;
        double x;
        double y;
    }

    static final class Ticket {
        String key;
        String name;
        Map<String, Double> fares;
    }

    private static final class Data {
        int changeMinutes;
        int shortTripMaxStops;
        List<Stop> stops;
        List<Street> streets;
        List<Line> lines;
        List<Ticket> tickets;
    }

    /** A line in one direction, with the start minute of each run from its first stop. */
    static final class Route {
        final Line line;
        final int direction;
        final Stop[] stops;
        final int[] minutes;
        final String[] platforms;
        final List<Integer> starts = new ArrayList<>();

        Route(Line line, int direction, Map<String, Stop> byId) {
            this.line = line;
            this.direction = direction;
            int n = line.stops.size();
            stops = new Stop[n];
            minutes = new int[n];
            platforms = new String[n];
            int total = Integer.parseInt(line.stops.get(n - 1).get(1));
            for (int i = 0; i < n; i++) {
                List<String> s = line.stops.get(direction == 0 ? i : n - 1 - i);
                stops[i] = byId.get(s.get(0));
                int m = Integer.parseInt(s.get(1));
                minutes[i] = direction == 0 ? m : total - m;
                platforms[i] = s.get(2 + direction);
            }
            for (int day = 0; day < 2; day++) {
                for (int m = minute(line.first); m <= minute(line.last); m += line.every) {
                    starts.add(day * 1440 + m);
                }
            }
        }

        Stop terminus() {
            return stops[stops.length - 1];
        }
    }

    /** A ride of one run from stop index from to stop index to of its route. */
    static final class Leg {
        final Route route;
        final int start;
        final int from;
        final int to;

        Leg(Route route, int start, int from, int to) {
            this.route = route;
            this.start = start;
            this.from = from;
            this.to = to;
        }

        int departure() {
            return start + route.minutes[from];
        }

        int arrival() {
            return start + route.minutes[to];
        }
    }

    /** A trip: its legs, and how many of them lead to the via stop (0 without via). */
    static final class Journey {
        final List<Leg> legs;
        final int legsToVia;

        Journey(List<Leg> legs, int legsToVia) {
            this.legs = legs;
            this.legsToVia = legsToVia;
        }

        int departure() {
            return legs.get(0).departure();
        }

        int arrival() {
            return legs.get(legs.size() - 1).arrival();
        }
    }

    /** A departure of a run at a stop. */
    static final class Departure {
        final Route route;
        final int index;
        final int time;

        Departure(Route route, int index, int time) {
            this.route = route;
            this.index = index;
            this.time = time;
        }
    }

    /** The fare of one ticket for a trip. */
    static final class Fare {
        final Ticket ticket;
        final String units;
        final double fare;

        Fare(Ticket ticket, String units, double fare) {
            this.ticket = ticket;
            this.units = units;
            this.fare = fare;
        }
    }

    /** One hop of a run between neighbouring stops. */
    private static final class Connection {
        final Route route;
        final int run;
        final int start;
        final int seq;

        Connection(Route route, int run, int start, int seq) {
            this.route = route;
            this.run = run;
            this.start = start;
            this.seq = seq;
        }

        int departure() {
            return start + route.minutes[seq];
        }

        int arrival() {
            return start + route.minutes[seq + 1];
        }
    }

    private static final int NEVER = Integer.MAX_VALUE;

    private final Data data;
    private final Map<String, Stop> stops = new LinkedHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final Connection[] connections;
    private final int runs;

    EfaNetwork(Path file) {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(in, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("no network in " + file, e);
        }
        for (Stop s : data.stops) {
            s.index = stops.size();
            stops.put(s.id, s);
        }
        List<Connection> all = new ArrayList<>();
        int run = 0;
        for (Line line : data.lines) {
            for (int direction = 0; direction < 2; direction++) {
                Route route = new Route(line, direction, stops);
                routes.add(route);
                for (int start : route.starts) {
                    for (int i = 0; i + 1 < route.stops.length; i++) {
                        all.add(new Connection(route, run, start, i));
                    }
                    run++;
                }
            }
        }
        all.sort(Comparator.comparingInt(Connection::departure));
        connections = all.toArray(new Connection[0]);
        runs = run;
    }

    static int minute(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    Collection<Stop> stops() {
        return stops.values();
    }

    List<Route> routes() {
        return routes;
    }

    Stop stop(String id) {
        return id == null ? null : stops.get(id);
    }

    /**
     * The place of an address on one of the area's streets (the text starts with the street's
     * name), as a stop off the network: no zone, the text as id and name; null if none.
     */
    Stop address(String text) {
        for (Street street : data.streets) {
            if (text.toLowerCase(Locale.GERMAN).startsWith(street.name.toLowerCase(Locale.GERMAN))) {
                Stop s = new Stop();
                s.id = text;
                s.name = text;
                s.x = street.x;
                s.y = street.y;
                return s;
            }
        }
        return null;
    }

    /** The place if it is one of the network's stops (or null), else the stop nearest to it. */
    Stop onNetwork(Stop place) {
        if (place == null || stops.get(place.id) == place) {
            return place;
        }
        return stops.values().stream().min(Comparator.comparingDouble(s -> Math.hypot(s.x - place.x, s.y - place.y))).orElse(null);
    }

    /** The minutes walked between two places, at 80 m a minute, at least one. */
    static int walkMinutes(Stop a, Stop b) {
        double metres = Math.hypot((a.x - b.x) * 74000, (a.y - b.y) * 111000);
        return Math.max(1, (int) Math.ceil(metres / 80));
    }

    /** The stops whose name holds the text, those starting with it first. */
    List<Stop> findStops(String text) {
        String t = text.trim().toLowerCase(Locale.GERMAN);
        List<Stop> found = new ArrayList<>();
        if (t.isEmpty()) {
            return found;
        }
        for (Stop s : stops.values()) {
            if (s.name.toLowerCase(Locale.GERMAN).contains(t)) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparing((Stop s) -> !s.name.toLowerCase(Locale.GERMAN).startsWith(t)).thenComparing(s -> s.name));
        return found;
    }

    /**
     * Up to count trips leaving at minute time or later, each arriving later than the one
     * before; of trips arriving together, the one leaving last.
     */
    List<Journey> trips(Stop origin, Stop destination, Stop via, int time, int count) {
        List<Journey> found = new ArrayList<>();
        if (via == origin || via == destination) {
            via = null;
        }
        for (int guard = 0; found.size() < count && guard < 200; guard++) {
            Journey j = journey(origin, destination, via, time);
            if (j == null) {
                break;
            }
            if (!found.isEmpty() && found.get(found.size() - 1).arrival() == j.arrival()) {
                found.set(found.size() - 1, j);
            } else {
                found.add(j);
            }
            time = j.departure() + 1;
        }
        return found;
    }

    private Journey journey(Stop origin, Stop destination, Stop via, int time) {
        if (via == null) {
            List<Leg> legs = earliest(origin, destination, time);
            return legs == null ? null : new Journey(legs, 0);
        }
        List<Leg> first = earliest(origin, via, time);
        if (first == null) {
            return null;
        }
        List<Leg> second = earliest(via, destination, first.get(first.size() - 1).arrival() + data.changeMinutes);
        if (second == null) {
            return null;
        }
        List<Leg> legs = new ArrayList<>(first);
        legs.addAll(second);
        return new Journey(legs, first.size());
    }

    /** The legs of the earliest arrival from origin, leaving at time or later; null if none. */
    private List<Leg> earliest(Stop origin, Stop destination, int time) {
        if (origin == null || destination == null || origin == destination) {
            return null;
        }
        int[] arrival = new int[stops.size()];
        Arrays.fill(arrival, NEVER);
        arrival[origin.index] = time;
        Connection[] boarded = new Connection[runs];
        int[] boardedLegs = new int[runs];
        int[] legCount = new int[stops.size()];
        Connection[][] reachedBy = new Connection[stops.size()][];
        for (Connection c : connections) {
            if (c.departure() < time) {
                continue;
            }
            if (arrival[destination.index] <= c.departure()) {
                break;
            }
            Stop from = c.route.stops[c.seq];
            int at = arrival[from.index];
            boolean ready = at != NEVER && at + (from == origin ? 0 : data.changeMinutes) <= c.departure();
            // board a run where it is reached first, or later on where that takes no more legs
            if (ready && (boarded[c.run] == null || legCount[from.index] + 1 <= boardedLegs[c.run])) {
                boarded[c.run] = c;
                boardedLegs[c.run] = legCount[from.index] + 1;
            } else if (boarded[c.run] == null) {
                continue;
            }
            Stop to = c.route.stops[c.seq + 1];
            if (c.arrival() < arrival[to.index]) {
                arrival[to.index] = c.arrival();
                legCount[to.index] = boardedLegs[c.run];
                reachedBy[to.index] = new Connection[] {boarded[c.run], c};
            }
        }
        if (reachedBy[destination.index] == null) {
            return null;
        }
        LinkedList<Leg> legs = new LinkedList<>();
        for (Stop s = destination; s != origin; ) {
            Connection[] r = reachedBy[s.index];
            legs.addFirst(new Leg(r[0].route, r[0].start, r[0].seq, r[1].seq + 1));
            s = r[0].route.stops[r[0].seq];
        }
        return legs;
    }

    /** Up to limit departures at the stop from minute time on, in time order. */
    List<Departure> departures(Stop stop, int time, int limit) {
        List<Departure> found = new ArrayList<>();
        for (Route route : routes) {
            for (int i = 0; i + 1 < route.stops.length; i++) {
                if (route.stops[i] == stop) {
                    for (int start : route.starts) {
                        if (start + route.minutes[i] >= time) {
                            found.add(new Departure(route, i, start + route.minutes[i]));
                        }
                    }
                }
            }
        }
        found.sort(Comparator.comparingInt(d -> d.time));
        return found.size() > limit ? found.subList(0, limit) : found;
    }

    /** The fare zones the trip passes, in order. */
    List<String> zones(Journey journey) {
        Set<String> zones = new LinkedHashSet<>();
        for (Leg leg : journey.legs) {
            for (int i = leg.from; i <= leg.to; i++) {
                zones.add(leg.route.stops[i].zone);
            }
        }
        return new ArrayList<>(zones);
    }

    /** Each ticket's fare: "K" for a short trip where the ticket has one, else by zone count. */
    List<Fare> fares(Journey journey) {
        int hops = 0;
        for (Leg leg : journey.legs) {
            hops += leg.to - leg.from;
        }
        String zoneCount = String.valueOf(zones(journey).size());
        List<Fare> fares = new ArrayList<>();
        for (Ticket t : data.tickets) {
            String units = hops <= data.shortTripMaxStops && t.fares.containsKey("K") ? "K" : zoneCount;
            Double fare = t.fares.get(units);
            if (fare != null) {
                fares.add(new Fare(t, units, fare));
            }
        }
        return fares;
    }
}
