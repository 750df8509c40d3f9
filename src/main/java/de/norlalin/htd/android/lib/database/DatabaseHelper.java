/*
 * Keeps the library's data in one SQLite file with ten tables, created from TABLES when the file
 * is first opened. Most data is grouped by the region number kvp. Tariff products, top sellers,
 * tariff messages, disruptions and line plans are replaced as a whole per region through
 * insertAll, while favourites, messages and tickets have their own add and delete methods. Each
 * reader opens a cursor, builds one object per row and closes the cursor in finally. getInstance
 * hands out one helper per application context.
 */
package de.norlalin.htd.android.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.norlalin.htd.android.lib.ausk.Disruption;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.Kvp;
import de.norlalin.htd.android.lib.dbobj.LinePlan;
import de.norlalin.htd.android.lib.dbobj.Message2;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.pauswahl.obj.ProductItem;
import de.norlalin.htd.android.lib.pauswahl.obj.Topseller;
import de.norlalin.htd.android.lib.util.TicketEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The library's SQLite store: settings, regions with their tariff data, favourites, messages,
 * disruptions, line plans and tickets.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared helper, replaced by getInstance when it is called from another application context.
     */
    private static DatabaseHelper instance = null;

    /**
     * Each entry is a table name directly followed by its column list. onCreate prefixes "CREATE
     * TABLE", and clearAll takes the text before '(' as the name, so every entry must keep that
     * shape.
     */
    private static final String[] TABLES = {
        "config(key TEXT PRIMARY KEY, value TEXT)",
        "region(kvp INTEGER PRIMARY KEY, title TEXT, position INTEGER, subtitle TEXT DEFAULT '', params TEXT,"
            + " active TEXT, extra TEXT, regUrl TEXT, tariffValid INTEGER DEFAULT 0, ticketDone INTEGER DEFAULT 0,"
            + " templateVersion TEXT DEFAULT '', tariffVersion TEXT DEFAULT '', validUntil TEXT DEFAULT '',"
            + " libs INTEGER DEFAULT 0, customerInfo TEXT DEFAULT '', nextItems INTEGER DEFAULT 0, style TEXT DEFAULT '',"
            + " template TEXT DEFAULT '')",
        "product(kvp INTEGER, id INTEGER, code TEXT, title TEXT, data TEXT, next TEXT, msg INTEGER, agb INTEGER,"
            + " icon TEXT, start TEXT, price TEXT)",
        "topseller(kvp INTEGER, position INTEGER, id INTEGER, title TEXT, data TEXT, tariff TEXT)",
        "tariffmsg(kvp INTEGER, idx INTEGER, text TEXT)",
        "message(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, text TEXT, date INTEGER, read INTEGER)",
        "disruption(kvp INTEGER, date INTEGER, text TEXT, html TEXT, url TEXT)",
        "lineplan(kvp INTEGER, name TEXT, type TEXT, date INTEGER, local TEXT DEFAULT '')",
        "favorite(id INTEGER PRIMARY KEY AUTOINCREMENT, position INTEGER, type INTEGER, kvp INTEGER, title TEXT,"
            + " details TEXT, params TEXT, active INTEGER DEFAULT 0)",
        "ticket(id TEXT PRIMARY KEY, kvp INTEGER, title TEXT, validFrom TEXT, validUntil TEXT, data TEXT,"
            + " done INTEGER DEFAULT 0)"
    };

    private final Context context;

    private DatabaseHelper(Context context) {
        // File htd.db at schema version 1; onCreate runs only when the file does not yet exist.
        super(context, "htd.db", null, 1);
        this.context = context;
    }

    /** One helper for the application. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // The comparison is by identity against the passed context's application context. A
        // different one closes the old helper and opens a new one, so callers get a helper on the
        // current application context.
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) {
                instance.close();
            }
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String t : TABLES) {
            // Runs only when the database is first created, inside SQLiteOpenHelper's transaction.
            db.execSQL("CREATE TABLE " + t);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- settings

    public String getValue(String key) {
        // Gives "" when the key is missing or its value is null, because string() returns "" in
        // both cases.
        return string("SELECT value FROM config WHERE key=?", key);
    }

    public void setValue(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // CONFLICT_REPLACE on the key primary key turns this into an insert-or-overwrite.
        getWritableDatabase().insertWithOnConflict("config", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---- regions

    /** All regions, the active one first, then by position and name. */
    public Vector getRegions(int activeKvp) {
        Vector regions = new Vector();
        // kvp=? is 1 for the active row and 0 for the rest, so DESC puts the active row first. For
        // example, activeKvp 7 ranks the row with kvp 7 ahead, then all others by position and
        // title.
        Cursor c = getReadableDatabase().rawQuery("SELECT kvp, title, position, subtitle, params, active, extra, regUrl"
                + " FROM region ORDER BY kvp=? DESC, position, title", args(activeKvp));
        try {
            while (c.moveToNext()) {
                // The active column holds text, and only the exact string "true" counts as active;
                // regUrl is set separately through setValue.
                TicketEntry e = new TicketEntry(c.getString(0), c.getString(1), c.getInt(2), c.getString(3),
                        c.getString(4), "true".equals(c.getString(5)), c.getString(6));
                e.setValue(c.getString(7));
                regions.add(e);
            }
        } finally {
            c.close();
        }
        return regions;
    }

    public Vector getKvps() {
        // -1 raises no row unless a region has kvp -1, so the order is by position, then title.
        return getRegions(-1);
    }

    public Kvp getKvp(int kvp) {
        // extra comes before active in this column list, unlike in getRegions.
        Cursor c = getReadableDatabase().rawQuery("SELECT kvp, title, position, subtitle, params, extra, active, regUrl"
                + " FROM region WHERE kvp=?", args(kvp));
        try {
            // Null when no region has this number.
            return c.moveToNext() ? new Kvp(c.getString(0), c.getString(1), c.getInt(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7)) : null;
        } finally {
            c.close();
        }
    }

    /** Stores the regions of an organisation list; their downloaded tariff data stays. */
    public void saveRegions(Vector regions) {
        SQLiteDatabase db = getWritableDatabase();
        for (Object o : regions) {
            TicketEntry e = (TicketEntry) o;
            ContentValues v = new ContentValues();
            v.put("title", e.getTitle());
            v.put("position", e.getPosition());
            v.put("params", e.getParameters());
            v.put("active", e.getActiveString());
            v.put("extra", e.getExtra());
            v.put("regUrl", e.getValue());
            // Updating first leaves the columns not set here (subtitle, versions, flags, template
            // data) as they were. Only an entry with no matching row is inserted, and then with
            // its kvp.
            if (db.update("region", v, "kvp=?", new String[] {e.getId()}) == 0) {
                v.put("kvp", e.getKvp());
                db.insert("region", null, v);
            }
        }
    }

    /** Deletes a region's tariff data and, unless keepEntry, the region itself. */
    public void deleteRegion(int kvp, boolean keepEntry) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the region-bound tables are cleared; favourites, messages and tickets are not
        // touched.
        for (String t : new String[] {"product", "topseller", "tariffmsg", "disruption", "lineplan"}) {
            db.delete(t, "kvp=?", args(kvp));
        }
        if (keepEntry) {
            // The region stays in the list, with its subtitle, tariff version and validity reset.
            db.execSQL("UPDATE region SET subtitle='', tariffVersion='', tariffValid=0 WHERE kvp=?", args(kvp));
        } else {
            db.delete("region", "kvp=?", args(kvp));
        }
    }

    public void clearRegions() {
        getWritableDatabase().delete("region", null, null);
    }

    // ---- tariff data

    /** Replaces a region's tariff: its products, top sellers and messages. */
    public void saveTariff(int kvp, ContentValues tariff, List<ContentValues> products, List<ContentValues> topsellers,
            List<ContentValues> messages) {
        SQLiteDatabase db = getWritableDatabase();
        // A single transaction: the region row and all three lists change together, or nothing
        // changes when a step throws.
        db.beginTransaction();
        try {
            // Update, then insert: a new region row takes its title from the tariff's subtitle
            // value.
            if (db.update("region", tariff, "kvp=?", args(kvp)) == 0) {
                tariff.put("kvp", kvp);
                tariff.put("title", tariff.getAsString("subtitle"));
                db.insert("region", null, tariff);
            }
            insertAll(db, "product", kvp, products);
            insertAll(db, "topseller", kvp, topsellers);
            insertAll(db, "tariffmsg", kvp, messages);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void insertAll(SQLiteDatabase db, String table, int kvp, List<ContentValues> rows) {
        // Deletes the region's old rows first, so the table then holds exactly the given list; an
        // empty list leaves the region with no rows. kvp is put into each ContentValues passed in.
        db.delete(table, "kvp=?", args(kvp));
        for (ContentValues v : rows) {
            v.put("kvp", kvp);
            db.insert(table, null, v);
        }
    }

    public void setRegionValue(int kvp, String column, String value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // Values go in as text; SQLite's column affinity turns "1" or "0" into integers for
        // INTEGER columns such as tariffValid.
        getWritableDatabase().update("region", v, "kvp=?", args(kvp));
    }

    public String getRegionValue(int kvp, String column) {
        // column is placed into the SQL text, so it must be a real column of region; a missing row
        // gives "".
        return string("SELECT " + column + " FROM region WHERE kvp=?", String.valueOf(kvp));
    }

    public String getTariffVersion(int kvp) {
        return getRegionValue(kvp, "tariffVersion");
    }

    public void setTarifValid(int kvp, boolean valid) {
        setRegionValue(kvp, "tariffValid", valid ? "1" : "0");
    }

    public void setTicketDone(int kvp, boolean done) {
        setRegionValue(kvp, "ticketDone", done ? "1" : "0");
    }

    public String getTemplateVersion(int kvp) {
        return getRegionValue(kvp, "templateVersion");
    }

    public void setTemplateVersion(int kvp, String version) {
        setRegionValue(kvp, "templateVersion", version);
    }

    /** The products of a region's tariff, in order, added to the given list. */
    public Vector getProducts(int kvp, Vector products) {
        Cursor c = getReadableDatabase().rawQuery("SELECT id, title, data, next, msg, agb, code, icon, start, price FROM product"
                + " WHERE kvp=? ORDER BY rowid", args(kvp));
        try {
            while (c.moveToNext()) {
                // The data and next columns hold comma lists that ints() turns into int arrays.
                // The given products list is appended to, not cleared.
                ProductItem p = new ProductItem(c.getInt(0), c.getString(1), ints(c.getString(2)), ints(c.getString(3)),
                        c.getInt(4), c.getInt(5));
                p.setCode(c.getString(6));
                p.setIcon(c.getString(7));
                p.setStart(c.getString(8));
                p.setPrice(c.getString(9));
                products.add(p);
            }
        } finally {
            c.close();
        }
        return products;
    }

    public List getTopsellers(int kvp) {
        List list = new ArrayList();
        Cursor c = getReadableDatabase().rawQuery("SELECT position, id, title, data, tariff FROM topseller WHERE kvp=?"
                + " ORDER BY position", args(kvp));
        try {
            while (c.moveToNext()) {
                list.add(new Topseller(c.getInt(0), c.getInt(1), c.getString(2), ints(c.getString(3)),
                        ints(c.getString(4))));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public String getTariffMessage(int kvp, int idx) {
        // "" when the region has no message with this index.
        return string("SELECT text FROM tariffmsg WHERE kvp=? AND idx=?", String.valueOf(kvp), String.valueOf(idx));
    }

    // ---- favourites

    public List getFavorites() {
        // id breaks ties between favourites with the same position.
        return favorites("SELECT id, type, kvp, title, details, params FROM favorite ORDER BY position, id");
    }

    public Favorite getFavorite(int id) {
        List list = favorites("SELECT id, type, kvp, title, details, params FROM favorite WHERE id=?", String.valueOf(id));
        // Null when no favourite has this id.
        return list.isEmpty() ? null : (Favorite) list.get(0);
    }

    private List favorites(String sql, String... a) {
        List list = new ArrayList();
        Cursor c = getReadableDatabase().rawQuery(sql, a);
        try {
            while (c.moveToNext()) {
                list.add(new Favorite(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
                        c.getString(5)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public long addFavorite(int type, int kvp, String title, String details, String params) {
        ContentValues v = new ContentValues();
        // Using the current count as position places the new favourite after the others; for
        // example, three stored favourites give position 3. The method returns the new row id, or
        // -1 when the insert fails.
        v.put("position", getFavorites().size());
        v.put("type", type);
        v.put("kvp", kvp);
        v.put("title", title);
        v.put("details", details);
        v.put("params", params);
        return getWritableDatabase().insert("favorite", null, v);
    }

    public void deleteFavorite(Favorite f) {
        getWritableDatabase().delete("favorite", "id=?", args(f.getId()));
    }

    public void deleteFavorites(int kvp) {
        getWritableDatabase().delete("favorite", "kvp=?", args(kvp));
    }

    public void moveFavoriteUp(Favorite f) {
        moveFavorite(f, -1);
    }

    public void moveFavoriteDown(Favorite f) {
        moveFavorite(f, 1);
    }

    private void moveFavorite(Favorite f, int step) {
        List list = getFavorites();
        int i = 0;
        // Finds the favourite's index by id; i ends equal to size when the favourite is absent.
        while (i < list.size() && ((Favorite) list.get(i)).getId() != f.getId()) {
            i++;
        }
        int j = i + step;
        // Nothing happens when the favourite is missing or the move would leave the list; for
        // example, moving the first one up gives j = -1.
        if (i < list.size() && j >= 0 && j < list.size()) {
            // For example, [A, B, C] with C moved up has i = 2 and j = 1 and gives [A, C, B].
            // Every row then gets its index as position, which also closes gaps left by deletions.
            list.add(j, list.remove(i));
            SQLiteDatabase db = getWritableDatabase();
            for (int k = 0; k < list.size(); k++) {
                db.execSQL("UPDATE favorite SET position=? WHERE id=?",
                        new Object[] {k, ((Favorite) list.get(k)).getId()});
            }
        }
    }

    /** Marks one favourite as the active one; false when there is no such favourite. */
    public boolean activateFavorite(int id) {
        if (getFavorite(id) == null) {
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Clearing every row first leaves at most one active favourite.
        db.execSQL("UPDATE favorite SET active=0");
        db.execSQL("UPDATE favorite SET active=1 WHERE id=?", new Object[] {id});
        return true;
    }

    // ---- messages

    public Vector getMessages() {
        return getMessages(false);
    }

    public Vector getMessages(boolean unreadOnly) {
        Vector list = new Vector();
        Cursor c = getReadableDatabase().rawQuery("SELECT id, title, text, date, read FROM message"
                + (unreadOnly ? " WHERE read=0" : "") + " ORDER BY date DESC, id DESC", null);
        try {
            while (c.moveToNext()) {
                // read is stored as 0 or 1.
                list.add(new Message2(c.getLong(0), c.getString(1), c.getString(2), new Date(c.getLong(3)),
                        c.getInt(4) != 0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void addMessage(Message2 m) {
        ContentValues v = new ContentValues();
        v.put("title", m.getTitle());
        v.put("text", m.getText());
        v.put("date", m.getDate().getTime());
        v.put("read", m.isRead() ? 1 : 0);
        getWritableDatabase().insert("message", null, v);
    }

    public void deleteMessage(Message2 m) {
        getWritableDatabase().delete("message", "id=?", new String[] {String.valueOf(m.getId())});
    }

    public void setMessageRead(long id, boolean read) {
        getWritableDatabase().execSQL("UPDATE message SET read=? WHERE id=?", new Object[] {read ? 1 : 0, id});
    }

    // ---- disruptions, line plans

    public Vector getDisruptions(int kvp) {
        Vector list = new Vector();
        Cursor c = getReadableDatabase().rawQuery("SELECT date, text, html, url FROM disruption WHERE kvp=?"
                + " ORDER BY date DESC", args(kvp));
        try {
            while (c.moveToNext()) {
                // The date column holds milliseconds, turned back into a Calendar in the default
                // time zone.
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(c.getLong(0));
                list.add(new Disruption(date, c.getString(1), c.getString(2), c.getString(3)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void saveDisruptions(int kvp, List<ContentValues> rows) {
        // Replaces all of the region's disruption rows with the given ones.
        insertAll(getWritableDatabase(), "disruption", kvp, rows);
    }

    public Vector getLinePlans(int kvp) {
        Vector list = new Vector();
        // Sorted by name; date is read as milliseconds.
        Cursor c = getReadableDatabase().rawQuery("SELECT name, type, date, local FROM lineplan WHERE kvp=? ORDER BY name",
                args(kvp));
        try {
            while (c.moveToNext()) {
                list.add(new LinePlan(kvp, c.getString(0), c.getString(1), new Date(c.getLong(2)), c.getString(3)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Replaces a region's file list; files already downloaded keep their local name. */
    public void saveLinePlans(int kvp, List<ContentValues> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (ContentValues v : rows) {
            // This must run before insertAll deletes the old rows. A file with the same name and
            // date keeps its stored local name, while a changed or new one gets "", because
            // string() returns that when nothing matches.
            v.put("local", string("SELECT local FROM lineplan WHERE kvp=? AND name=? AND date=?", String.valueOf(kvp),
                    v.getAsString("name"), v.getAsString("date")));
        }
        insertAll(db, "lineplan", kvp, rows);
    }

    public void setLinePlanFile(int kvp, String name, String localName) {
        // Matches by region and name only, so every row of that name in the region gets the same
        // local name, whatever its date.
        getWritableDatabase().execSQL("UPDATE lineplan SET local=? WHERE kvp=? AND name=?", new Object[] {localName, kvp, name});
    }

    // ---- tickets

    public void saveTicket(Ticket t) {
        ContentValues v = new ContentValues();
        v.put("id", t.getId());
        v.put("kvp", t.getKvpId());
        v.put("title", t.getTitle());
        v.put("validFrom", t.getValidFrom());
        v.put("validUntil", t.getValidUntil());
        v.put("data", t.getData());
        // The same id replaces the stored ticket; done is not set here, so the new row gets its
        // default of 0.
        getWritableDatabase().insertWithOnConflict("ticket", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteTicket(String id) {
        getWritableDatabase().delete("ticket", "id=?", new String[] {id});
    }

    /** Tickets still valid now (validity as yyyy-MM-dd'T'HH:mm:ss, which sorts as text). */
    public Vector getActiveTickets() {
        Vector list = new Vector();
        // Both sides are strings in the same pattern, so comparing them as text orders them like
        // times; a ticket is listed up to and including its validUntil second.
        String now = de.norlalin.htd.android.lib.util.DateFormatter.formatDateTime(Calendar.getInstance());
        Cursor c = getReadableDatabase().rawQuery("SELECT id, kvp, title, validFrom, validUntil, data FROM ticket"
                + " WHERE validUntil >= ? ORDER BY validFrom", new String[] {now});
        try {
            while (c.moveToNext()) {
                list.add(new Ticket(c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Empties every table. */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        for (String t : TABLES) {
            // For example, "config(key TEXT ...)" yields "config"; the tables stay and only their
            // rows are deleted.
            db.delete(t.substring(0, t.indexOf('(')), null, null);
        }
    }

    // ---- helpers

    private String string(String sql, String... a) {
        Cursor c = getReadableDatabase().rawQuery(sql, a);
        try {
            // "" both when no row matches and when the value is NULL, so callers never get null.
            return c.moveToNext() && c.getString(0) != null ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /**
     * Wraps one number as the string array that selection arguments need.
     */
    private static String[] args(int i) {
        return new String[] {String.valueOf(i)};
    }

    /** "1,2,3" as numbers; "" gives none. */
    public static int[] ints(String s) {
        if (s == null || s.trim().length() == 0) {
            return new int[0];
        }
        // Spaces around the parts are trimmed, so "1, 2,3" gives {1, 2, 3}; an empty or
        // non-numeric part, as in "1,,2", makes Integer.parseInt throw NumberFormatException.
        String[] parts = s.split(",");
        int[] r = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            r[i] = Integer.parseInt(parts[i].trim());
        }
        return r;
    }
}
