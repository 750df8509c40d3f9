/*
 * Buffers log entries in memory and writes them to the invocation table in one transaction on
 * flush. Both methods lock the logger, so entries added during a flush wait until it ends.
 */
package de.rendavia.mticket.storage.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.database.DatabaseProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The invocation log (table invocation) of the library's entry points: entries are collected by
 * insert and written together by flush.
 */
public class ActionLogger {

    private final DatabaseProvider databaseProvider;
    private final List<ActionLogEntry> pending = new ArrayList<>();

    public ActionLogger(Context context, DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    public synchronized void insert(ActionLogEntry entry) {
        pending.add(entry);
    }

    public synchronized void flush() {
        SQLiteDatabase db = databaseProvider.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ActionLogEntry e : pending) {
                ContentValues values = new ContentValues();
                values.put("time", e.time);
                values.put("type", e.type);
                values.put("kind", e.kind);
                values.put("method", e.method);
                // JSON values are stored as their text form, and absent values become SQL NULL.
                values.put("args", e.args == null ? null : e.args.toString());
                values.put("result", e.result == null ? null : e.result.toString());
                values.put("exception", e.exception == null ? null : String.valueOf(e.exception));
                db.insert("invocation", null, values);
            }
            db.setTransactionSuccessful();
            // Cleared only after the transaction is marked successful. If a step throws, the
            // transaction rolls back and the entries stay queued for the next flush.
            pending.clear();
        } finally {
            db.endTransaction();
        }
    }
}
