/*
 * Turns each mservice reply into stored state. process() resets the error and message, stops on no
 * reply or a top-level error, then walks each process element, takes its config and hands its
 * content to take() by its act name. take() either replaces static fields or writes to the
 * database, FileCache and other helpers. The getters read the static fields right after process()
 * returns. Error and message are reset for every reply; the other fields keep their values until a
 * reply for their own process replaces them.
 */
package de.norlalin.htd.android.lib.util;

import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LocationEntry;
import de.norlalin.htd.android.lib.dbobj.Message2;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.hsm.HsmHelper;
import de.norlalin.htd.android.lib.hsm.StateMachine;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketResponse;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Reads each mservice reply: the error (""=ok), the server's message, and per process what it
 * brings: regions, tariff version, downloads into the database (tariff, files, disruptions),
 * news and the ticket store (with their notification), journey results, configuration, GIS
 * areas, entitlement status. The getters give what the last reply said.
 */
public final class RegionManager {
    /**
     * Empty means the last reply was fine. Otherwise it holds the text to show: the server's
     * error, the timeout text or the generic answer error.
     */
    private static String error = "";
    /**
     * The last non-empty msg of the last reply; empty when the reply carried none.
     */
    private static String message = "";
    /**
     * Set only by a versionTemplate element in a download reply; when there are several, the last
     * one wins.
     */
    private static String templateVersion = "";
    private static String entitlementStatus = "";
    /**
     * True only when the last entitlement status reply said hasInactive exactly "true".
     */
    private static boolean inactive = false;
    /**
     * Starts without data. It is replaced only when a process element carries a config, even one
     * that also reports an error.
     */
    private static KvpConfig kvpConfig = new KvpConfig(null);
    /**
     * Replaced as a whole by each organisation list reply, so a reply with no org elements leaves
     * it empty.
     */
    private static Vector<TicketEntry> regions = new Vector<TicketEntry>();
    private static List<GeoArea> geoAreas = new ArrayList<GeoArea>();

    private RegionManager() {
    }

    /** Takes in the reply to a request for the given process; null means no reply came. */
    public static synchronized void process(Context context, String process, Element reply) {
        // Reset first, so getErrorMessage and getMessage describe only this reply.
        error = "";
        message = "";
        // A null reply means no answer came. The timeout text becomes the error and nothing else
        // changes.
        if (reply == null) {
            error = context.getString(R.string.msg_Timeout);
            return;
        }
        // An error flag on the root stops the whole reply. Its text comes from the first error
        // element anywhere below the root.
        if ("1".equals(reply.getAttribute("error"))) {
            error = text(reply, "error");
            return;
        }
        NodeList list = reply.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            // Only direct children named process are read; other nodes, such as whitespace text,
            // are skipped.
            if (list.item(i).getNodeName().equals("process")) {
                Element p = (Element) list.item(i);
                ServerResponse response = new ServerResponse(p);
                if (response.getConfig() != null) {
                    kvpConfig = response.getConfig();
                }
                String act = p.getAttribute("act");
                // A failing process still yields its config above, but its content is skipped. Its
                // error is shown only if it belongs to the process that was asked for; errors of
                // other processes in the same reply stay silent.
                if (response.getError().length() > 0) {
                    if (act.equals(process)) {
                        error = response.getError();
                    }
                    continue;
                }
                // Each later process that has a message overwrites an earlier one.
                if (text(p, "msg").length() > 0) {
                    message = text(p, "msg");
                }
                // A failure in one process, such as an unparsable number or date, is logged and
                // becomes the generic answer error. The loop then goes on with the next process,
                // and whatever take() had already stored stays.
                try {
                    take(context, act, p);
                } catch (Exception e) {
                    Log.e("RegionManager", act, e);
                    error = context.getString(R.string.err_antwort);
                }
            }
        }
    }

    /**
     * Branches on act and ignores any act it does not know. Each branch either replaces a static
     * field or hands data to DatabaseHelper, FileCache, HsmHelper, StateMachine or
     * NotificationHelper.
     */
    private static void take(Context context, String act, Element p) throws IOException, ParseException {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        if (act.equals("generic.ListOrganisationProzess")) {
            regions = new Vector<TicketEntry>();
            for (Element o : children(p, "org")) {
                // A region is active unless its active attribute is exactly "false", and a missing
                // pos counts as 0. The registration URL goes in as the entry's value.
                TicketEntry e = new TicketEntry(o.getAttribute("kvpId"), o.getAttribute("name"), number(o, "pos"), "",
                        o.getAttribute("params"), !"false".equals(o.getAttribute("active")), o.getAttribute("info"));
                e.setValue(o.getAttribute("regUrl"));
                regions.add(e);
            }
        } else if (act.equals("generic.TarifVersionProzess")) {
            // Each version element overwrites the stored TM version, so the last one wins.
            for (Element v : children(p, "version")) {
                DateUtil.getPreferences(context).edit().putString("ACTIVE_TM_VERSION", v.getAttribute("tm")).commit();
            }
        } else if (act.equals("generic.GisServiceProcess")) {
            geoAreas = new ArrayList<GeoArea>();
            for (Element a : children(p, "area")) {
                geoAreas.add(new GeoArea(number(a, "id"), number(a, "quality")));
            }
        } else if (act.equals("generic.ResolvePointProzess")) {
            Vector<LocationEntry> found = new Vector<LocationEntry>();
            for (Element pt : children(p, "point")) {
                // lat and lon must parse as doubles. If one is missing or malformed, a
                // NumberFormatException is thrown, and process() reports the answer error.
                found.add(new LocationEntry(number(pt, "id"), pt.getAttribute("name"),
                        Double.parseDouble(pt.getAttribute("lat")), Double.parseDouble(pt.getAttribute("lon"))));
            }
            HsmHelper.setLocations(found);
        } else if (act.equals("web.ManageNewsProcess") || act.equals("generic.SyncTicketStoreProzess")) {
            // children() searches all descendants, so message elements nested anywhere below the
            // process are taken as news.
            List<Element> news = children(p, "message");
            for (Element m : news) {
                db.addMessage(new Message2(-1, m.getAttribute("title"), m.getTextContent(), new Date(date(m.getAttribute("date"))),
                        false));
            }
            Collection<Ticket> tickets = new TicketResponse(p).getTickets();
            for (Ticket t : tickets) {
                db.saveTicket(t);
            }
            // The notification is refreshed only when at least one message or ticket arrived.
            if (news.size() + tickets.size() > 0) {
                NotificationHelper.getInstance(context).update(context.getString(R.string.title_HT));
            }
        } else if (act.equals("generic.AuskunftProzess")) {
            List<String> found = new ArrayList<String>();
            for (Element t : children(p, "trip")) {
                StringBuilder lines = new StringBuilder();
                for (Element leg : children(t, "leg")) {
                    // Joins the lines of the legs with commas. For example, a trip with dep 10:00,
                    // arr 10:42 and legs S1 and U2 becomes "10:00 - 10:42  S1, U2".
                    lines.append(lines.length() == 0 ? "" : ", ").append(leg.getAttribute("line"));
                }
                found.add(t.getAttribute("dep") + " - " + t.getAttribute("arr") + "  " + lines);
            }
            for (Element d : children(p, "departure")) {
                // Departures follow the trips in the same list, each written as time, line and
                // direction.
                found.add(d.getAttribute("time") + "  " + d.getAttribute("line") + " → " + d.getAttribute("direction"));
            }
            StateMachine.setResults(found);
        } else if (act.equals("web.GetEntitlementStatusProcess")) {
            entitlementStatus = text(p, "status");
            inactive = "true".equals(text(p, "hasInactive"));
        } else if (act.equals("generic.DownloadProzess")) {
            // Each saved tariff also makes its region active, so when a reply holds several
            // tariffs, the last one stays active.
            for (Element t : children(p, "tarife")) {
                saveTariff(context, db, t);
            }
            for (Element s : children(p, "styleInfo")) {
                db.setRegionValue(number(s, "kvpId"), "style", s.getAttribute("color"));
            }
            for (Element t : children(p, "template")) {
                db.setRegionValue(number(t, "kvpId"), "template", t.getTextContent());
                db.setTemplateVersion(number(t, "kvpId"), t.getAttribute("version"));
            }
            for (Element v : children(p, "versionTemplate")) {
                templateVersion = v.getAttribute("version");
            }
            for (Element l : children(p, "logo")) {
                // Each logo is decoded from Base64 and stored as logo_<kvpId>.png through
                // FileCache.
                FileCache.put(context, "logo_" + l.getAttribute("kvpId") + ".png", Base64.decode(l.getTextContent(), Base64.DEFAULT));
            }
            for (Element f : children(p, "fileList")) {
                // The rows of one fileList are collected and handed over together for its kvpId,
                // with the date stored as epoch milliseconds.
                List<ContentValues> rows = new ArrayList<ContentValues>();
                for (Element file : children(f, "file")) {
                    ContentValues v = new ContentValues();
                    v.put("name", file.getAttribute("name"));
                    v.put("type", file.getAttribute("type"));
                    v.put("date", date(file.getAttribute("date")));
                    rows.add(v);
                }
                db.saveLinePlans(number(f, "kvpId"), rows);
            }
            for (Element f : children(p, "fileData")) {
                // The local file name is name.type; for example, name plan and type pdf give
                // plan.pdf. The plan's database row is then pointed at that file.
                String local = f.getAttribute("name") + "." + f.getAttribute("type");
                FileCache.put(context, local, Base64.decode(f.getTextContent(), Base64.DEFAULT));
                db.setLinePlanFile(number(f, "kvpId"), f.getAttribute("name"), local);
            }
            for (Element s : children(p, "stoerungen")) {
                List<ContentValues> rows = new ArrayList<ContentValues>();
                for (Element d : children(s, "stoerung")) {
                    // Each disruption keeps text and url from its attributes, its HTML from the
                    // element text and its date as milliseconds.
                    ContentValues v = values(d, "text", "url");
                    v.put("date", date(d.getAttribute("date")));
                    v.put("html", d.getTextContent());
                    rows.add(v);
                }
                db.saveDisruptions(number(s, "kvpId"), rows);
            }
        }
    }

    /** A region's tariff: stored with its products, top sellers and messages; the region becomes the active one. */
    private static void saveTariff(Context context, DatabaseHelper db, Element t) {
        // A missing kvpId gives 0.
        int kvp = number(t, "kvpId");
        ContentValues tariff = new ContentValues();
        tariff.put("subtitle", t.getAttribute("name"));
        tariff.put("tariffVersion", t.getAttribute("version"));
        tariff.put("validUntil", t.getAttribute("validUntil"));
        tariff.put("libs", number(t, "libs"));
        tariff.put("customerInfo", t.getAttribute("customerInfo"));
        // nextItems is stored as 1 or 0; ProfileUtil.usesNextItems compares the stored value with
        // "1".
        tariff.put("nextItems", "true".equals(t.getAttribute("nextItems")) ? 1 : 0);
        // Every tariff saved here is marked valid.
        tariff.put("tariffValid", 1);
        List<ContentValues> products = new ArrayList<ContentValues>();
        for (Element e : children(t, "product")) {
            products.add(values(e, "id", "code", "title", "data", "next", "msg", "agb", "icon", "start", "price"));
        }
        List<ContentValues> topsellers = new ArrayList<ContentValues>();
        for (Element e : children(t, "topseller")) {
            topsellers.add(values(e, "position", "id", "title", "data", "tariff"));
        }
        List<ContentValues> messages = new ArrayList<ContentValues>();
        for (Element e : children(t, "message")) {
            ContentValues v = values(e, "idx");
            v.put("text", e.getTextContent());
            messages.add(v);
        }
        db.saveTariff(kvp, tariff, products, topsellers, messages);
        // The region is made active only after the save, so ProfileUtil's reads of the active
        // region find the new tariff.
        DateUtil.setActiveKvp(context, kvp);
    }

    /**
     * Copies the named attributes under the same keys; a missing attribute becomes an empty
     * string, since getAttribute returns one.
     */
    private static ContentValues values(Element e, String... names) {
        ContentValues v = new ContentValues();
        for (String n : names) {
            v.put(n, e.getAttribute(n));
        }
        return v;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        // getElementsByTagName walks all descendants in document order, not only direct children.
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        // Returns the trimmed text of the first matching descendant, or empty when there is none.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    static int number(Element e, String attribute) {
        String v = e.getAttribute(attribute);
        // An empty or missing attribute gives 0; any other text that is not an integer throws
        // NumberFormatException.
        return v.length() == 0 ? 0 : Integer.parseInt(v);
    }

    static long date(String text) throws ParseException {
        // Parses yyyy-MM-dd as midnight in the device's default time zone and returns epoch
        // milliseconds. Text that does not match throws ParseException, which process() turns into
        // the answer error.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).parse(text).getTime();
    }

    /**
     * Returns the error of the last process() call; it is empty when that call succeeded.
     */
    public static String getErrorMessage() {
        return error;
    }

    public static String getMessage() {
        return message;
    }

    public static KvpConfig getKvpConfig() {
        return kvpConfig;
    }

    /**
     * Returns the held Vector itself. The next organisation list reply replaces it rather than
     * changing it.
     */
    public static Vector<TicketEntry> getRegions() {
        return regions;
    }

    public static String getTemplateVersion() {
        return templateVersion;
    }

    public static String getEntitlementStatus() {
        return entitlementStatus;
    }

    public static boolean hasInactive() {
        return inactive;
    }

    public static List<GeoArea> getGeoAreas() {
        return geoAreas;
    }
}
