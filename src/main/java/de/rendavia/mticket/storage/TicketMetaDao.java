/*
 * Persists BaseTicketMeta objects in the ticket_meta table and reads them back; toContentValues
 * and fromCursor are the two directions of the column mapping defined by TicketMetaColumn. Every
 * query except getPurchaseIdsForBackend is limited to the backend key that BackendManager holds at
 * call time. The validity queries compare against server time from AppSyncHelper, not the device
 * clock. A ticket is valid while its display valid end, when set and positive, or else its
 * validity end lies after that time, and getExpiredTickets applies the opposite test. delete and
 * clearTable both leave anonymous tickets in place.
 */
package de.rendavia.mticket.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.dao.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.ArrayList;
import java.util.List;

public class TicketMetaDao extends de.rendavia.mticket.database.BaseDao {
    private static final String TAG = TicketMetaDao.class.getSimpleName();

    /**
     * Id column handed to the base class through getIdColumn.
     */
    public static final String META_ID_COLUMN = TicketMetaColumn.META_ID.columnName;
    /**
     * Sort clause used by queryTickets when no order is given, and by getExpiredTickets; every
     * part is ascending, validity begin first.
     */
    private static final String DEFAULT_ORDER = TicketMetaColumn.VALIDITY_BEGIN.columnName + " ASC, " +
            TicketMetaColumn.PURCHASE_DATETIME + " ASC, " +
            TicketMetaColumn.VALIDITY_END + " ASC";

    public TicketMetaDao(final Context context, final DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    /**
     * Deletes ticket meta. Won't delete anonymous tickets.
     *
     * @param item ticket meta to delete
     * @return how many ticket meta's were deleted
     */
    @Override
    public final int delete(Object item) {
        // A null item is not rejected here; it passes on to super.delete.
        final BaseTicketMeta meta = (BaseTicketMeta) item;

        // Anonymous tickets are skipped and 0 is reported, so they survive any delete through this
        // DAO.
        if (meta != null && meta.isAnonymous()) {
            return 0;
        }

        return super.delete(meta);
    }

    @Override
    protected final ContentValues toContentValues(final ContentValues values, final Object item) {
        final BaseTicketMeta meta = (BaseTicketMeta) item;
        values.put(TicketMetaColumn.META_ID.columnName, meta.getMetaId());
        values.put(TicketMetaColumn.PURCHASE_ID.columnName, meta.getPurchaseId());
        values.put(TicketMetaColumn.BACKEND_KEY.columnName, meta.getBackendKey());
        values.put(TicketMetaColumn.TITLE.columnName, meta.getTitle());
        values.put(TicketMetaColumn.DESCRIPTION.columnName, meta.getDescription());
        values.put(TicketMetaColumn.ANONYMOUS.columnName, meta.isAnonymous() ? 1 : 0);
        values.put(TicketMetaColumn.CUSTOMER_CODE.columnName, meta.getCustomerCode());
        values.put(TicketMetaColumn.VU_NAME.columnName, meta.getVUName());
        values.put(TicketMetaColumn.VU_ROLE.columnName, meta.getVURole());
        values.put(TicketMetaColumn.VALIDITY_BEGIN.columnName, meta.getValidityBegin());
        values.put(TicketMetaColumn.VALIDITY_END.columnName, meta.getValidityEnd());
        values.put(TicketMetaColumn.DISPLAY_VALID_END.columnName, meta.getDisplayValidEnd());
        values.put(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName, meta.getDisplayTicketTemplateEnd());
        values.put(TicketMetaColumn.VALID_DATETIME_STRING.columnName, meta.getValidDatetimeString());
        values.put(TicketMetaColumn.DISTRIBUTION_METHOD.columnName, meta.getDistributionMethod());
        values.put(TicketMetaColumn.PURCHASE_DATETIME.columnName, meta.getPurchaseDatetime());
        values.put(TicketMetaColumn.HAS_TEMPLATE.columnName, meta.hasTemplate() ? 1 : 0);
        // Serialized with the shared Gson instance; fromCursor parses it back into
        // TicketParameters with the same provider, so both sides must agree on the format.
        values.put(TicketMetaColumn.PARAMETERS.columnName, GsonProvider.getGson().toJson(meta.getParameters()));
        values.put(TicketMetaColumn.MASTER_TYPE.columnName, meta.getMasterType());
        values.put(TicketMetaColumn.PRICE.columnName, meta.getPriceString());
        values.put(TicketMetaColumn.VAT.columnName, meta.getVatString());
        values.put(TicketMetaColumn.CURRENCY.columnName, meta.getCurrency());
        return values;
    }

    @Override
    protected final String getTableName() {
        return "ticket_meta";
    }

    @Override
    protected final String getIdColumn() {
        return META_ID_COLUMN;
    }

    @Override
    public final int clearTable() {
        // Removes every non-anonymous row of all backends and returns the count, keeping anonymous
        // tickets just like delete.
        return database.delete("ticket_meta", TicketMetaColumn.ANONYMOUS.columnName + " = 0", null);
    }

    /**
     * Maps the cursor's current row, so the cursor must already be positioned. Columns up to
     * PARAMETERS are read without checking they exist, while the last four are read only when
     * present.
     */
    public static BaseTicketMeta fromCursor(Cursor cursor) {
        final BaseTicketMeta meta = new BaseTicketMeta();
        meta.setMetaId(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.META_ID.columnName)));
        meta.setPurchaseId(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.PURCHASE_ID.columnName)));
        meta.setBackendKey(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.BACKEND_KEY.columnName)));
        meta.setTitle(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.TITLE.columnName)));
        meta.setDescription(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.DESCRIPTION.columnName)));
        // Only a stored 1 counts as anonymous, matching the 1/0 written by toContentValues.
        meta.setAnonymous(cursor.getInt(cursor.getColumnIndex(TicketMetaColumn.ANONYMOUS.columnName)) == 1);
        meta.setCustomerCode(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.CUSTOMER_CODE.columnName)));
        meta.setVUName(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.VU_NAME.columnName)));
        meta.setVURole(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.VU_ROLE.columnName)));
        meta.setValidityBegin(cursor.getLong(cursor.getColumnIndex(TicketMetaColumn.VALIDITY_BEGIN.columnName)));
        meta.setValidityEnd(cursor.getLong(cursor.getColumnIndex(TicketMetaColumn.VALIDITY_END.columnName)));
        // A NULL display end maps to -1. Callers can then tell "unset" from a stored time, and the
        // SQL in queryTickets likewise ignores NULL or non-positive values.
        if (!cursor.isNull(cursor.getColumnIndex(TicketMetaColumn.DISPLAY_VALID_END.columnName))) {
            meta.setDisplayValidEnd(cursor.getLong(cursor.getColumnIndex(TicketMetaColumn.DISPLAY_VALID_END.columnName)));
        } else {
            meta.setDisplayValidEnd(-1L);
        }
        if (!cursor.isNull(cursor.getColumnIndex(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName))) {
            meta.setDisplayTicketTemplateEnd(cursor.getLong(cursor.getColumnIndex(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName)));
        } else {
            meta.setDisplayTicketTemplateEnd(-1L);
        }
        meta.setValidDatetimeString(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.VALID_DATETIME_STRING.columnName)));
        meta.setDistributionMethod(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.DISTRIBUTION_METHOD.columnName)));
        meta.setPurchaseDatetime(cursor.getLong(cursor.getColumnIndex(TicketMetaColumn.PURCHASE_DATETIME.columnName)));
        meta.setTemplate(cursor.getInt(cursor.getColumnIndex(TicketMetaColumn.HAS_TEMPLATE.columnName)) == 1);
        final String json = cursor.getString(cursor.getColumnIndex(TicketMetaColumn.PARAMETERS.columnName));
        meta.setParameters(GsonProvider.getGson().fromJson(json, TicketParameters.class));

        // These columns may be missing from the cursor (getColumnIndex returns -1); the fields
        // then keep whatever the BaseTicketMeta constructor set.
        int columnIndex = cursor.getColumnIndex(TicketMetaColumn.MASTER_TYPE.columnName);
        if (columnIndex != -1) {
            meta.setMasterType(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(TicketMetaColumn.PRICE.columnName);
        if (columnIndex != -1) {
            meta.setPriceString(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(TicketMetaColumn.VAT.columnName);
        if (columnIndex != -1) {
            meta.setVatString(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(TicketMetaColumn.CURRENCY.columnName);
        if (columnIndex != -1) {
            meta.setCurrency(cursor.getString(columnIndex));
        }

        return meta;
    }

    /**
     * Returns all purchaseIds for all tickets of that back end.
     *
     * @param backendKey key of back end to fetch the purchaseIds
     * @return list of purchaseIds
     */
    public final List<String> getPurchaseIdsForBackend(final String backendKey) {
        // Uses the given backend key rather than the current one, and adds one entry per row, so
        // duplicates are kept.
        final List<String> purchaseIds = new ArrayList<>();
        String where = TicketMetaColumn.BACKEND_KEY.columnName + " = ?";
        String[] selectionArgs = new String[]{backendKey};
        final Cursor cursor = database.query("ticket_meta", new String[]{TicketMetaColumn.PURCHASE_ID.columnName}, where, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            purchaseIds.add(cursor.getString(cursor.getColumnIndex(TicketMetaColumn.PURCHASE_ID.columnName)));
        }
        cursor.close();
        return purchaseIds;
    }

    /**
     * Returns the first BaseTicketMeta for the given purchase id.
     *
     * @param purchaseId id of purchase to search objects
     * @return found ticket meta or null if no such object was found
     */
    public final BaseTicketMeta findByPurchaseId(final String purchaseId) {
        // Rejects null before any query, with a message naming the argument.
        if (purchaseId == null) {
            throw new NullPointerException("purchaseId == null");
        }

        String where = TicketMetaColumn.PURCHASE_ID.columnName + " = ? AND " +
                TicketMetaColumn.BACKEND_KEY.columnName + " = ?";
        // Limited to the current backend. With several matches and no ORDER BY, the database order
        // decides which row comes first.
        String[] whereArgs = new String[]{purchaseId, BackendManager.getInstance().getBackendKey()};
        final Cursor cursor = database.query(getTableName(), null, where, whereArgs, null, null, null);

        BaseTicketMeta ticketMeta = null;

        if (cursor.moveToFirst()) {
            ticketMeta = fromCursor(cursor);
        }

        cursor.close();
        return ticketMeta;
    }

    /**
     * Returns all BaseTicketMeta objects of the current back end ordered by descending validityBegin and purchaseDatetime.
     *
     * @return list of ticket meta objects ordered by descending validityBegin and purchaseDatetime
     */
    public final List<BaseTicketMeta> getAllForBackend() {
        final List<BaseTicketMeta> metas = new ArrayList<>();
        String where = TicketMetaColumn.BACKEND_KEY.columnName + " = ?";
        String[] selectionArgs = new String[]{BackendManager.getInstance().getBackendKey()};
        // Newest validity begin first, ties broken by purchase time. Unlike getAll there is no
        // validity filter, so expired tickets are included.
        String orderBy = TicketMetaColumn.VALIDITY_BEGIN.columnName + " DESC, " + TicketMetaColumn.PURCHASE_DATETIME + " DESC";
        Cursor cursor = database.query(getTableName(), null, where, selectionArgs, null, null, orderBy);

        readList(cursor, metas);
        return metas;
    }

    /**
     * Appends one meta per remaining row and then closes the cursor, so callers must not read it
     * afterwards.
     */
    private static void readList(Cursor cursor, List<BaseTicketMeta> metas) {
        while (cursor.moveToNext()) {
            metas.add(fromCursor(cursor));
        }
        cursor.close();
    }

    /**
     * Returns all not yet expired BaseTicketMeta objects of the current back end ordered by ascending
     * validityBegin, purchaseDatetime, validityEnd.
     *
     * @return list of ticket meta objects ordered by ascending validityBegin and purchaseDatetime
     */
    public final List<BaseTicketMeta> getAll() {
        // With all arguments null, only the backend and validity filter applies, with the default
        // ascending order and no limit.
        return queryTickets(null, null, null, null);
    }

    /**
     * Query <b>current</b> tickets.
     *
     * @return list of current tickets
     */
    public final List<BaseTicketMeta> getCurrentTickets() {
        // current where is: validityBegin <= now
        final String where = TicketMetaColumn.VALIDITY_BEGIN + " <= ?";
        // Server time is bound as text to the placeholder. The limit "1" with newest purchase
        // first yields at most one ticket: the latest-bought valid ticket that has already begun.
        String[] selectionArgs = new String[]{String.valueOf(AppSyncHelper.getServerTimeMillis(appContext))};
        String orderBy = TicketMetaColumn.PURCHASE_DATETIME + " DESC";
        return queryTickets(where, selectionArgs, "1", orderBy);
    }

    /**
     * Query <b>upcoming</b> tickets.
     *
     * @return list of upcoming tickets
     */
    public final List<BaseTicketMeta> getUpcomingTickets() {
        // Counterpart of getCurrentTickets for tickets whose validity begins after now; the limit
        // "1" keeps only the most recently purchased one.
        final String where = TicketMetaColumn.VALIDITY_BEGIN + " > ?";
        String[] selectionArgs = new String[]{String.valueOf(AppSyncHelper.getServerTimeMillis(appContext))};
        String orderBy = TicketMetaColumn.PURCHASE_DATETIME + " DESC";
        return queryTickets(where, selectionArgs, "1", orderBy);
    }

    /**
     * Query current and upcoming valid tickets.
     *
     * @param where         where string to gather a list of objects of the database
     * @param selectionArgs parameter for where statement
     * @param limit         How many objects should be found
     * @param orderBy       Order of the result list
     * @return a list of objects that match the where statement
     */
    public final List<BaseTicketMeta> queryTickets(String where, String[] selectionArgs, String limit, String orderBy) {
        // Joins the fixed backend-and-validity filter with the caller's where clause. The caller's
        // selectionArgs go after the backend key so the placeholders line up: for example, where
        // "x <= ?" with args {"1000"} gives args {backendKey, "1000"}.
        final List<BaseTicketMeta> metas = new ArrayList<>();
        // valid where is: displayValidEnd > now if it is set and > 0, otherwise validityEnd > now

        final String nowString = String.valueOf(AppSyncHelper.getServerTimeMillis(appContext));
        // The time is written into the SQL as a number, so only the backend key and the caller's
        // args are bound. Example with now = 4000: display end NULL or 0 and validity end 5000
        // gives 5000 > 4000, so the ticket is kept; display end 3000 gives 3000 > 4000, so it is
        // dropped even if its validity end is later.
        String sql = TicketMetaColumn.BACKEND_KEY.columnName + " = ? AND " +
                "CASE WHEN " + TicketMetaColumn.DISPLAY_VALID_END.columnName + " IS NOT NULL AND " +
                TicketMetaColumn.DISPLAY_VALID_END.columnName + " > 0 THEN " + TicketMetaColumn.DISPLAY_VALID_END.columnName +
                " ELSE " + TicketMetaColumn.VALIDITY_END.columnName +
                " END > " + nowString;

        String[] whereArgs = new String[]{BackendManager.getInstance().getBackendKey()};

        // A null or empty where clause ignores selectionArgs completely; they are not appended.
        if (where != null && where.length() > 0) {
            sql += " AND " + where;
            whereArgs = BaseDao.concatArgs(whereArgs, selectionArgs);
        }

        final Cursor cursor;
        final String sortOrder;
        // A null orderBy falls back to DEFAULT_ORDER, and a null limit adds no LIMIT.
        if (orderBy != null) {
            sortOrder = orderBy;
        } else {
            sortOrder = DEFAULT_ORDER;
        }

        cursor = database.query(getTableName(), null, sql, whereArgs, null, null, sortOrder, limit);

        try {
            readList(cursor, metas);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return metas;
    }

    /**
     * Query all <b>expired tickets</b>. Tickets whose displayValidEnd (if set and > 0), otherwise validityEnd,
     * is <= now are returned ordered by validityBegin, purchaseDatetime, validityEnd.
     *
     * @return list of expired tickets
     */
    public final List<BaseTicketMeta> getExpiredTickets() {
        final List<BaseTicketMeta> metas = new ArrayList<>();

        final String nowString = String.valueOf(AppSyncHelper.getServerTimeMillis(appContext));
        // Exact complement of the queryTickets filter using <=, so a ticket whose chosen end
        // equals now counts as expired and appears in neither getAll nor the current or upcoming
        // lists.
        final String where = TicketMetaColumn.BACKEND_KEY.columnName + " = ? AND " +
                "CASE WHEN " + TicketMetaColumn.DISPLAY_VALID_END.columnName + " IS NOT NULL AND " +
                TicketMetaColumn.DISPLAY_VALID_END.columnName + " > 0 THEN " +
                TicketMetaColumn.DISPLAY_VALID_END.columnName +
                " ELSE " +
                TicketMetaColumn.VALIDITY_END.columnName +
                " END <= " +
                nowString;

        String[] whereArgs = new String[]{BackendManager.getInstance().getBackendKey()};
        Cursor cursor = null;

        try {
            cursor = database.query(getTableName(), null, where, whereArgs, null, null, DEFAULT_ORDER);
            readList(cursor, metas);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return metas;
    }

    /**
     * Returns all ticket metas that are marked as anonymous.
     *
     * @return List of anonymous ticket meta
     */
    public final List<BaseTicketMeta> getAnonymousTickets() {
        final List<BaseTicketMeta> metas = new ArrayList<>();

        // The bare anonymous column acts as a boolean in SQLite, matching any non-zero value; with
        // the 1/0 storage that equals isAnonymous.
        String where = TicketMetaColumn.BACKEND_KEY.columnName + " = ? AND " +
                TicketMetaColumn.ANONYMOUS.columnName;

        String[] whereArgs = new String[]{BackendManager.getInstance().getBackendKey()};
        Cursor cursor = database.query(getTableName(), null, where, whereArgs, null, null, null);

        readList(cursor, metas);
        return metas;
    }

    /**
     * Checks if the database contains anonymous ticket meta
     *
     * @return true if anonymous ticket meta is in the database, false otherwise
     */
    public final boolean hasAnonymousTickets() {
        // Same filter as getAnonymousTickets, but it fetches only the id column with limit "1", so
        // no full rows are mapped.
        String where = TicketMetaColumn.BACKEND_KEY.columnName + " = ? AND " +
                TicketMetaColumn.ANONYMOUS.columnName;
        String[] selectionArgs = new String[]{BackendManager.getInstance().getBackendKey()};

        boolean anonymousTicketMetaAvailable = false;

        Cursor cursor = null;

        try {
            // check if table contains any anonymous ticket meta data
            cursor = database.query("ticket_meta", new String[]{META_ID_COLUMN}, where, selectionArgs, null, null, null, "1");
            // moveToFirst is true exactly when at least one matching row exists.
            anonymousTicketMetaAvailable = cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return anonymousTicketMetaAvailable;
    }

    /**
     * Columns of ticket_meta. columnName is the SQL name, used as the ContentValues key in
     * toContentValues and for cursor lookups in fromCursor.
     */
    public enum TicketMetaColumn {
        META_ID("meta_id"),
        PURCHASE_ID("purchase_id"),
        BACKEND_KEY("backend_key"),
        TITLE("title"),
        DESCRIPTION("description"),
        ANONYMOUS("anonymous"),
        CUSTOMER_CODE("customer_code"),
        VU_NAME("vu_name"),
        VU_ROLE("vu_role"),
        VALIDITY_BEGIN("validity_begin"),
        VALIDITY_END("validity_end"),
        DISPLAY_VALID_END("display_valid_end"),
        DISPLAY_TICKET_TEMPLATE_END("display_ticket_template_end"),
        VALID_DATETIME_STRING("valid_datetime_string"),
        HAS_TEMPLATE("has_template"),
        PURCHASE_DATETIME("purchase_datetime"),
        DISTRIBUTION_METHOD("distribution_method"),
        @Deprecated
        AZTEC_CONTENT("aztec_content"),
        PARAMETERS("parameters"),
        MASTER_TYPE("master_type"),
        PRICE("price"),
        VAT("vat"),
        CURRENCY("currency");

        /**
         * SQL column name for this constant, set once by the constructor.
         */
        public String columnName;

        TicketMetaColumn(final String name) {
            this.columnName = name;
        }
    }
}
