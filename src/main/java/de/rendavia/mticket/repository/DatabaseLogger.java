/*
 * Queues log events in log_messages, per backend, and supplies BaseDao with the table, id column
 * and row mapping. Rows carry the current backend's key and an error count: getPendingEvents
 * returns those with a count of 0, and getFailedEvents those with a positive count whose retry
 * time has passed. Callers then remove the events that were uploaded through removeEvents and
 * store new counts and retry times through updateEvents. Every read goes through query, which
 * limits it to the current backend by putting that backend's key first among the arguments.
 */
package de.rendavia.mticket.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.NameValuePair;
import de.rendavia.mticket.model.log.ActionEvent;
import de.rendavia.mticket.model.log.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The events waiting for the log upload (table log_messages), per backend. New events are pending;
 * an event whose upload failed waits for its retry date.
 */
public class DatabaseLogger extends BaseDao<ActionEvent> {

    public static final String ID_COLUMN = "log_messages_id";

    public enum LogColumn {
        BACKEND_KEY("backend_key"), MESSAGE_CODE("message_code"), MESSAGE("message"), DATE("date"), PARAMS("params"),
        ERRORCOUNT("errorcount"), RETRYDATE("retrydate");

        public final String columnName;

        LogColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    public DatabaseLogger(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected String getIdColumn() {
        return ID_COLUMN;
    }

    @Override
    protected String getTableName() {
        return "log_messages";
    }

    @Override
    protected ContentValues toContentValues(ContentValues values, ActionEvent event) {
        // A negative id marks an event not yet stored, so its row gets no explicit id.
        if (event.getId() >= 0) {
            values.put(ID_COLUMN, event.getId());
        }
        // The key comes from BackendManager each time values are built, not from the event, so a
        // row's backend is whichever backend is current at that write.
        values.put(LogColumn.BACKEND_KEY.columnName, BackendManager.getInstance().getBackendKey());
        values.put(LogColumn.MESSAGE_CODE.columnName, event.getAction());
        values.put(LogColumn.MESSAGE.columnName, event.getDescription());
        // The date is stored as decimal text, and query reads it back with Long.parseLong, so both
        // sides must keep this form.
        values.put(LogColumn.DATE.columnName, String.valueOf(event.getDate()));
        // The parameters are stored as a JSON list of NameValuePair, which query reads back with
        // the matching TypeToken.
        values.put(LogColumn.PARAMS.columnName, GsonProvider.getGson().toJson(event.getParameters()));
        values.put(LogColumn.ERRORCOUNT.columnName, event.getErrorCount());
        values.put(LogColumn.RETRYDATE.columnName, event.getNextRetry());
        return values;
    }

    /** Keeps a message of the library's log as an event "log_<level>". */
    public void log(LogEntry entry) {
        ActionEvent event = new ActionEvent();
        // The level's name must start with "LEVEL_", e.g. LEVEL_ERROR becomes "error" and the
        // action "log_error". A name shorter than six characters makes substring throw.
        event.setAction("log_" + entry.getLevel().name().substring("LEVEL_".length()).toLowerCase());
        event.setDescription(entry.getTitle());
        if (entry.getMessage() != null) {
            event.addParameter(new NameValuePair("message", entry.getMessage()));
        }
        if (entry.getDetails() != null) {
            event.addParameter(new NameValuePair("details", entry.getDetails()));
        }
        event.send();
        insert(event);
    }

    public List<ActionEvent> getPendingEvents() {
        // The empty array is enough here, because query adds the backend key as the only argument.
        return query(LogColumn.ERRORCOUNT.columnName + " = 0", new String[0]);
    }

    /** Events whose upload failed and whose retry date has come. */
    public List<ActionEvent> getFailedEvents() {
        // Retry dates are in milliseconds, the same unit as currentTimeMillis, so an event whose
        // retry date equals the current time is already due.
        return query(LogColumn.ERRORCOUNT.columnName + " > 0 AND " + LogColumn.RETRYDATE.columnName + " <= ?",
                new String[]{String.valueOf(System.currentTimeMillis())});
    }

    public void removeEvents(List<ActionEvent> events) {
        deleteAll(events);
    }

    public void updateEvents(List<ActionEvent> events) {
        for (ActionEvent e : events) {
            update(e);
        }
    }

    public void close() {
        databaseProvider.close();
    }

    private List<ActionEvent> query(String where, String[] args) {
        // The backend key goes first because its placeholder comes first in the where clause, e.g.
        // args {"12345"} become {key, "12345"} for "backend_key = ? AND errorcount > 0 AND
        // retrydate <= ?".
        String[] all = new String[args.length + 1];
        all[0] = BackendManager.getInstance().getBackendKey();
        System.arraycopy(args, 0, all, 1, args.length);
        List<ActionEvent> events = new ArrayList<>();
        Cursor c = database.query(getTableName(), null, LogColumn.BACKEND_KEY.columnName + " = ? AND " + where, all,
                null, null, ID_COLUMN);
        try {
            while (c.moveToNext()) {
                ActionEvent e = new ActionEvent();
                e.setId(c.getLong(c.getColumnIndex(ID_COLUMN)));
                e.setAction(c.getString(c.getColumnIndex(LogColumn.MESSAGE_CODE.columnName)));
                e.setDescription(c.getString(c.getColumnIndex(LogColumn.MESSAGE.columnName)));
                e.setDate(Long.parseLong(c.getString(c.getColumnIndex(LogColumn.DATE.columnName))));
                List<NameValuePair> params = GsonProvider.getGson().fromJson(c.getString(c.getColumnIndex(LogColumn.PARAMS.columnName)),
                        new TypeToken<List<NameValuePair>>() { }.getType());
                e.setParameters(params);
                e.setErrorCount(c.getInt(c.getColumnIndex(LogColumn.ERRORCOUNT.columnName)));
                e.setNextRetry(c.getLong(c.getColumnIndex(LogColumn.RETRYDATE.columnName)));
                events.add(e);
            }
        } finally {
            c.close();
        }
        return events;
    }
}
