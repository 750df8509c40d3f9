/*
 * Maps Ticket2 objects to rows of table "ticket" and back, on top of BaseDao, which supplies the
 * database handle and calls toContentValues, getTableName and getIdColumn. ticket_id is reported
 * as the id column, but the lookups, updates and deletes here match rows by purchase_id together
 * with backend_key. Deleting a ticket's template clears only its template columns and leaves the
 * rest of the row in place.
 */
package de.rendavia.mticket.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket2;

import java.util.ArrayList;
import java.util.List;

/**
 * Dieses DAO ist verantwortlich für den Datensatz der in der Datenbank vorliegenden Tickets
 * (Tabelle "ticket").
 */
public class TicketDao extends BaseDao {

    protected static final String TAG = TicketDao.class.getSimpleName();

    /**
     * Column names of table "ticket". Every query here builds its SQL from these names rather than
     * from literals.
     */
    public enum TicketColumn {
        TICKET_ID("ticket_id"),
        PURCHASE_ID("purchase_id"),
        BACKEND_KEY("backend_key"),

        META("meta"),
        META_SIGNATURE("meta_signature"),
        TEMPLATE("template"),
        TEMPLATE_SIGNATURE("template_signature"),

        CERTIFICATE("certificate"),
        AZTEC_CONTENT("aztec_content"),;

        public String columnName;

        TicketColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    /**
     * Id column handed to BaseDao through getIdColumn.
     */
    public static final String TICKET_ID_COLUMN = TicketColumn.TICKET_ID.columnName;

    public TicketDao(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    // fills the content values of a row in table ticket
    @Override
    protected final ContentValues toContentValues(ContentValues values, Object value) {
        // Any value that is not a Ticket2 fails here with a ClassCastException. The method fills
        // the caller's values object and returns that same object.
        Ticket2 ticket = (Ticket2) value;

        values.put(TicketColumn.TICKET_ID.columnName,
                ticket.getTicketId());
        values.put(TicketColumn.PURCHASE_ID.columnName,
                ticket.getPurchaseId());
        values.put(TicketColumn.BACKEND_KEY.columnName,
                ticket.getBackendKey());

        values.put(TicketColumn.META.columnName, ticket.getMetaJson());
        values.put(TicketColumn.META_SIGNATURE.columnName, ticket.getMetaSignature());
        values.put(TicketColumn.TEMPLATE.columnName, ticket.getTemplateJson());
        values.put(TicketColumn.TEMPLATE_SIGNATURE.columnName, ticket.getTemplateSignature());

        values.put(TicketColumn.CERTIFICATE.columnName, ticket.getCertificate());
        values.put(TicketColumn.AZTEC_CONTENT.columnName, ticket.getAztecContent());

        return values;
    }

    @Override
    protected final String getTableName() {
        return "ticket";
    }

    @Override
    protected final String getIdColumn() {
        return TICKET_ID_COLUMN;
    }

    // deletes all tickets whose purchase id is not referenced by an anonymous ticket meta
    @Override
    public final int clearTable() {
        // The subquery keeps the purchase ids of ticket_meta rows whose anonymous column is true.
        // Tickets belonging to those purchases survive, and every other row is deleted. A ticket
        // whose purchase_id is NULL is not removed, because NULL NOT IN (...) never evaluates to
        // true.
        StringBuilder whereClause = new StringBuilder();

        whereClause.append(TicketColumn.PURCHASE_ID.columnName)
                .append(" NOT IN (SELECT ")
                .append(TicketMetaDao.TicketMetaColumn.PURCHASE_ID)
                .append(" FROM ")
                .append("ticket_meta")
                .append(" WHERE ")
                .append(TicketMetaDao.TicketMetaColumn.ANONYMOUS)
                .append(")");

        // No arguments are passed, since the clause contains no placeholders. The returned value
        // is the number of rows deleted.
        int c = database.delete("ticket", whereClause.toString(), null);

        return c;
    }

    /**
     * The ticketId argument is matched against the purchase_id column, not against ticket_id.
     */
    public final Ticket2 findTicket(String ticketId, String backendKey) {
        Cursor cursor = null;
        String selection = TicketColumn.PURCHASE_ID.columnName + " = ? AND "
                + TicketColumn.BACKEND_KEY.columnName + " = ?";
        String[] selectionArgs = new String[]{
                ticketId,
                backendKey
        };

        try {
            cursor = database.query("ticket", null, selection, selectionArgs,
                    null, null, null);

            // Only the first matching row is read. If the query matches no row, control falls
            // through to return null.
            if (cursor.moveToFirst()) {
                Ticket2 ticket = new Ticket2();
                ticket.setTicketId(cursor.getString(cursor.getColumnIndex(TicketColumn.TICKET_ID
                        .columnName)));
                ticket.setPurchaseId(cursor.getString(cursor.getColumnIndex
                        (TicketColumn.PURCHASE_ID.columnName)));
                ticket.setBackendKey(cursor.getString(cursor.getColumnIndex
                        (TicketColumn.BACKEND_KEY.columnName)));

                ticket.setMetaJson(cursor.getString(cursor.getColumnIndex(TicketColumn.META
                        .columnName)));
                ticket.setMetaSignature(cursor.getString(cursor.getColumnIndex(TicketColumn
                        .META_SIGNATURE.columnName)));

                ticket.setTemplateJson(cursor.getString(cursor.getColumnIndex(TicketColumn.TEMPLATE
                        .columnName)));
                ticket.setTemplateSignature(cursor.getString(cursor.getColumnIndex(TicketColumn
                        .TEMPLATE_SIGNATURE.columnName)));

                ticket.setCertificate(cursor.getString(cursor.getColumnIndex(TicketColumn.CERTIFICATE
                        .columnName)));
                ticket.setAztecContent(cursor.getString(cursor.getColumnIndex(TicketColumn
                        .AZTEC_CONTENT.columnName)));
                return ticket;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public final int deleteTickets(List<String> ticketIds, String backendKey) {
        // An empty list returns before any SQL is built, so an empty "IN ()" clause is never sent.
        if (ticketIds.size() <= 0) {
            return 0; // if ids are empty we have nothing to do
        }

        StringBuilder whereClause = new StringBuilder();
        // The capacity is one slot for the backend key plus one per id.
        List<String> whereArguments = new ArrayList<>(ticketIds.size() + 1);

        whereClause.append(TicketColumn.BACKEND_KEY.columnName)
                .append(" = ? AND ")
                .append(TicketColumn.PURCHASE_ID.columnName)
                .append(" IN (");

        // The order of arguments has to match the order of the ? marks: the backend key first,
        // then the ids. For example, ids [a, b] with key k bind as [k, a, b] against "backend_key
        // = ? AND purchase_id IN (" followed by two placeholders.
        whereArguments.add(backendKey);
        whereArguments.addAll(ticketIds);

        SqlPlaceholders.appendPlaceholders(whereClause, ticketIds.size());
        whereClause.append(")");

        return database.delete("ticket", whereClause.toString(),
                whereArguments.toArray(new String[whereArguments.size()]));
    }

    /**
     * Sets template and template_signature to NULL for each meta's purchase id and backend key. It
     * returns the total number of rows updated, or 0 for a null list or on failure.
     */
    public final int deleteTemplates(List<BaseTicketMeta> metas) {
        if (metas == null) {
            return 0;
        }
        int c = 0;

        // All updates run in one transaction, so they either all take effect or none do.
        database.beginTransaction();
        try {
            for (BaseTicketMeta meta : metas) {
                String ticketId = meta.getPurchaseId();
                String backendKey = meta.getBackendKey();
                int i = 0;
                // A meta without a purchase id is skipped and adds 0 to the count. For example,
                // three metas, one with a null id and two matching one row each, return 2.
                if (ticketId != null) {

                    ContentValues values = new ContentValues();
                    values.putNull(TicketColumn.TEMPLATE.columnName);
                    values.putNull(TicketColumn.TEMPLATE_SIGNATURE.columnName);

                    StringBuilder whereClause = new StringBuilder();

                    whereClause.append(TicketColumn.BACKEND_KEY.columnName)
                            .append(" = ? AND ")
                            .append(TicketColumn.PURCHASE_ID.columnName)
                            .append(" = ?");

                    String[] whereArguments = new String[]{backendKey, ticketId};

                    i = database.update("ticket", values, whereClause.toString(),
                            whereArguments);
                }
                c += i;
            }
            // This line is reached only if every update succeeded. Without it, endTransaction
            // rolls back the whole batch.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogCat.e(TAG, e.getClass().getSimpleName()
                    + " in deleteTemplates(List<BaseTicketMeta>): "
                    + e.getMessage());
            // After a failure the transaction is rolled back, so the count is reset to 0 to match
            // the unchanged table.
            c = 0;
        } finally {
            database.endTransaction();
        }

        return c;
    }

    /**
     * Stores an empty string rather than NULL in aztec_content for the matching row. The number of
     * rows updated is discarded.
     */
    public final void clearAztecContent(String ticketId, String backendKey) {
        ContentValues values = new ContentValues();
        values.put(TicketColumn.AZTEC_CONTENT.columnName, "");

        String whereClause = TicketColumn.PURCHASE_ID.columnName + " = ? AND " + TicketColumn
                .BACKEND_KEY.columnName + " = ?";
        String[] whereArguments = new String[]{ticketId, backendKey};

        database.update("ticket", values, whereClause, whereArguments);
    }
}
