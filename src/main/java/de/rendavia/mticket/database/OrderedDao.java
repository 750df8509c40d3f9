/*
 * Adds a stored display order to a BaseDao table. Each insert is stamped with the next position
 * from the subclass, which replaces any position the mapping set. updateOrder rewrites the
 * positions to match the order of a list, all in one transaction.
 */
package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.content.Context;

import de.rendavia.mticket.common.LogCat;

import java.util.List;

public abstract class OrderedDao<T> extends BaseDao<T> {
    private static final String LOG_TAG = OrderedDao.class.getSimpleName();

    protected abstract String getIdValue(T t);

    protected abstract int getNextPosition();

    protected abstract String getPositionColumn();

    public OrderedDao(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    /**
     * Stores index i as the position of the i-th item, so a list [a, b, c] gives a=0, b=1, c=2.
     * Any exception, including the NullPointerException from a null list, is logged with its stack
     * trace, and all changes roll back.
     */
    public final void updateOrder(List<T> list) {
        this.database.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < list.size(); i++) {
                T t = list.get(i);
                // One ContentValues is reused for every item, so it must be cleared each time.
                // updateValues also removes the id column from it.
                contentValues.clear();
                contentValues.put(getPositionColumn(), Integer.valueOf(i));
                updateValues(contentValues, getIdValue(t));
            }
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            LogCat.stackTrace(LOG_TAG, e);
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Every newly inserted row gets the next position, replacing any value toContentValues set.
     */
    @Override
    protected final long insertValues(ContentValues contentValues) {
        String positionColumn = getPositionColumn();
        int nextPosition = getNextPosition();
        contentValues.put(positionColumn, Integer.valueOf(nextPosition));
        return super.insertValues(contentValues);
    }
}
