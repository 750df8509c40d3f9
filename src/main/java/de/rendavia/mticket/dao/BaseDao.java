package de.rendavia.mticket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.database.DatabaseProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the DAOs that build their SQL from key lists and constraints. A subclass names its
 * table, columns and primary key, maps items to and from rows, and may bind every query and write
 * to a constraint (such as its backend).
 */
public abstract class BaseDao {

    private final Context context;
    private final DatabaseProvider databaseProvider;

    protected BaseDao(Context context, DatabaseProvider databaseProvider) {
        this.context = context.getApplicationContext();
        this.databaseProvider = databaseProvider;
    }

    protected abstract String getTableName();

    protected abstract String getPrimaryKeyColumn();

    protected abstract String[] getAllColumns();

    /** Writes the placeholders or values of an IN list of these items' keys; returns its args. */
    protected abstract String[] appendPrimaryKeyList(StringBuilder sb, List keys);

    /** Writes the placeholder or value of one item's key; returns its args. */
    protected abstract String[] appendPrimaryKeyValue(StringBuilder sb, Object item);

    protected abstract void addItemValues(ContentValues values, Object item);

    protected abstract Object createItem(Cursor cursor);

    /** Adds the subclass's where constraint to sb; returns its args, or null for none. */
    protected abstract String[] appendConstraints(StringBuilder sb);

    /** Adds the constraint's values to a row about to be written. */
    protected abstract void addConstraints(ContentValues values);

    protected final Context getContext() {
        return context;
    }

    protected final DatabaseProvider getDatabaseProvider() {
        return databaseProvider;
    }

    protected static StringBuilder appendAnd(StringBuilder sb) {
        return sb.length() > 0 ? sb.append(" AND ") : sb;
    }

    /**
     * The stored items whose keys are among those of the given items (all items with null keys),
     * within the constraints if constrained is set.
     */
    public final List queryAll(List keys, boolean constrained, String orderBy) {
        List<Object> items = new ArrayList<>();
        if (keys != null && keys.isEmpty()) {
            return items;
        }
        StringBuilder where = new StringBuilder();
        String[] args = appendWhere(where, keys, constrained);
        Cursor cursor = databaseProvider.getReadableDatabase().query(getTableName(), getAllColumns(),
                where.length() > 0 ? where.toString() : null, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                items.add(createItem(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /** Replaces the rows within the constraints by the given items, in one transaction. */
    public final void replaceList(List items) {
        SQLiteDatabase db = databaseProvider.getWritableDatabase();
        db.beginTransaction();
        try {
            StringBuilder where = new StringBuilder();
            String[] args = appendConstraints(where);
            db.delete(getTableName(), where.length() > 0 ? where.toString() : null, args);
            if (items != null) {
                for (Object item : items) {
                    ContentValues values = new ContentValues();
                    addItemValues(values, item);
                    addConstraints(values);
                    onInserted(item, db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores the item (replacing a row with its key), within the constraints. */
    public final void insert(Object item) {
        ContentValues values = new ContentValues();
        addItemValues(values, item);
        addConstraints(values);
        onInserted(item, databaseProvider.getWritableDatabase().insertWithOnConflict(getTableName(), null, values,
                SQLiteDatabase.CONFLICT_REPLACE));
    }

    /** Called with the row id of each item stored. */
    protected void onInserted(Object item, long rowId) {
    }

    public final void insertAll(List items) {
        SQLiteDatabase db = databaseProvider.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object item : items) {
                insert(item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the rows of the given items' keys (all rows with null keys), within the constraints
     * if constrained is set.
     */
    public final void deleteAll(List keys, boolean constrained) {
        StringBuilder where = new StringBuilder();
        String[] args = appendWhere(where, keys, constrained);
        databaseProvider.getWritableDatabase().delete(getTableName(), where.length() > 0 ? where.toString() : null, args);
    }

    /** Writes the where clause of the keys (none for null) and the constraints; returns its args. */
    private String[] appendWhere(StringBuilder where, List keys, boolean constrained) {
        String[] args = null;
        if (keys != null) {
            where.append(getPrimaryKeyColumn()).append(" IN (");
            args = appendPrimaryKeyList(where, keys);
            where.append(")");
        }
        return constrained ? concatArgs(args, appendConstraints(where)) : args;
    }

    /** The arguments of a where clause followed by those of a further clause; null counts as none. */
    public static String[] concatArgs(String[] first, String[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
