/*
 * Maps Ticket2 credits to rows keyed by product id and ties them to one backend. appendConstraints
 * adds a backend condition to clauses, and addConstraints stamps the same value on each written
 * row, so rows this store writes match its own filter.
 */
package de.rendavia.mticket.storage.ticketlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.dao.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.credit.Ticket2;
import de.rendavia.mticket.storage.SqlPlaceholders;

import java.util.List;

/**
 * The customer's credits of one backend (table credit), replaced as a whole by each ticket sync
 * and purchase.
 */
public class TicketListStore extends BaseDao {

    private static final String[] COLUMNS = {"product_id", "name", "credit_text", "desc"};

    private final String backend;

    public TicketListStore(Context context, DatabaseProvider databaseProvider, String backend) {
        super(context, databaseProvider);
        this.backend = backend;
    }

    @Override
    protected String getTableName() {
        return "credit";
    }

    @Override
    protected String getPrimaryKeyColumn() {
        return "product_id";
    }

    @Override
    protected String[] getAllColumns() {
        return COLUMNS;
    }

    @Override
    protected String[] appendPrimaryKeyList(StringBuilder sb, List keys) {
        // Adds one placeholder per ticket, bound to its product id as a string, in list order.
        SqlPlaceholders.appendPlaceholders(sb, keys.size());
        String[] args = new String[keys.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(((Ticket2) keys.get(i)).getProductId());
        }
        return args;
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sb, Object item) {
        sb.append("?");
        return new String[]{String.valueOf(((Ticket2) item).getProductId())};
    }

    @Override
    protected void addItemValues(ContentValues values, Object item) {
        Ticket2 ticket = (Ticket2) item;
        values.put("product_id", ticket.getProductId());
        // Field names differ from the columns: the title goes to name and the value goes to
        // credit_text.
        values.put("name", ticket.getTitle());
        values.put("credit_text", ticket.getValue());
        values.put("desc", ticket.getDescription());
    }

    @Override
    protected Object createItem(Cursor cursor) {
        // Reads columns by position, so the cursor must carry them in the order of COLUMNS:
        // product id, name, credit text, description.
        return new Ticket2(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
    }

    @Override
    protected String[] appendConstraints(StringBuilder sb) {
        // The backend name is returned as a bound argument, not spliced into the SQL text.
        appendAnd(sb).append("backend = ?");
        return new String[]{backend};
    }

    @Override
    protected void addConstraints(ContentValues values) {
        values.put("backend", backend);
    }
}
