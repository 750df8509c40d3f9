/*
 * Provides generic SQLite persistence for one table. Subclasses supply the table name, the id
 * column and a mapping from an object to ContentValues. Inserts, updates and deletes of objects
 * all go through that mapping. insert replaces rows that conflict on a key. update and delete find
 * their row by the id value the mapping produced. saveAll and deleteAll wrap their loops in one
 * transaction, so an exception rolls back the whole batch. The writable database is fetched once
 * in the constructor, and every method shares it.
 */
package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.common.LogCat;

import java.util.Iterator;
import java.util.List;

public abstract class BaseDao<T> {
    private static final String LOG_TAG = BaseDao.class.getSimpleName();
    protected Context appContext;
    protected DatabaseProvider databaseProvider;
    protected SQLiteDatabase database;

    protected abstract String getIdColumn();

    protected abstract String getTableName();

    /**
     * Fills the given ContentValues from the object and returns it. Callers pass a fresh instance.
     * update and delete rely on the id column being set in it.
     */
    protected abstract ContentValues toContentValues(ContentValues contentValues, T t);

    public BaseDao(Context context, DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
        this.database = databaseProvider.getWritableDatabase();
        // Keeps the application context, not the context that was passed in, so a DAO holds no
        // reference to a shorter-lived component such as an Activity.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns the row id from insertWithOnConflict, or -1 when SQLite reports an error. It goes
     * through insertValues, which subclasses can override to add columns.
     */
    public final long insert(T t) {
        return insertValues(toContentValues(new ContentValues(), t));
    }

    public final void saveAll(List<T> list) {
        // A null or empty list returns at once and opens no transaction.
        if (list == null || list.size() <= 0) {
            return;
        }
        this.database.beginTransaction();
        try {
            Iterator<T> it = list.iterator();
            while (it.hasNext()) {
                insert(it.next());
            }
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            LogCat.e(LOG_TAG, e.getClass().getSimpleName() + " in save(List<T>): " + e.getMessage());
        } finally {
            this.database.endTransaction();
        }
    }

    protected long insertValues(ContentValues contentValues) {
        // CONFLICT_REPLACE deletes a row that clashes on a unique key and then inserts the new
        // one. Inserting an object whose id already exists therefore overwrites that row.
        return this.database.insertWithOnConflict(getTableName(), null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Updates the row whose id column equals id. The id is removed from the values first so the
     * key itself is never rewritten. This changes the caller's ContentValues.
     */
    protected final void updateValues(ContentValues contentValues, String id) {
        contentValues.remove(getIdColumn());
        this.database.update(getTableName(), contentValues, getIdColumn() + " = ?", new String[]{id});
    }

    public final void update(T t) {
        ContentValues contentValues = toContentValues(new ContentValues(), t);
        String id = contentValues.getAsString(getIdColumn());
        // An object whose mapping leaves the id column empty is not updated, and no error is
        // raised.
        if (id != null) {
            updateValues(contentValues, id);
        }
    }

    public int delete(T t) {
        // If the id column is missing, String.valueOf turns null into the text "null", and the
        // where clause matches on that text. The method returns the number of rows removed.
        String id = toContentValues(new ContentValues(), t).getAsString(getIdColumn());
        return this.database.delete(getTableName(), getIdColumn() + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns the summed delete counts. On an exception all deletes are rolled back and only
     * logged, and 0 is returned.
     */
    public final int deleteAll(List<T> list) {
        if (list == null || list.size() <= 0) {
            return 0;
        }
        this.database.beginTransaction();
        int i = 0;
        try {
            Iterator<T> it = list.iterator();
            while (it.hasNext()) {
                i += delete(it.next());
            }
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            LogCat.e(LOG_TAG, e.getClass().getSimpleName() + " in delete(List<T>): " + e.getMessage());
            i = 0;
        } finally {
            this.database.endTransaction();
        }
        return i;
    }

    public int clearTable() {
        // Removes every row of the table and returns the count SQLite reports.
        return this.database.delete(getTableName(), null, null);
    }
}
