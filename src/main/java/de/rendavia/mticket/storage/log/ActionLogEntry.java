package de.rendavia.mticket.storage.log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One call of a library entry point for the invocation log: its kind, method, arguments, result
 * and the exception it threw, if any.
 */
public class ActionLogEntry {

    /** type column: an action that reports success, and (ResultLogEntry) a query with a result */
    static final int TYPE_ACTION = 0;
    static final int TYPE_RESULT = 1;

    final long time = System.currentTimeMillis();
    final int type;
    final int kind;
    final String method;
    final JsonObject args;
    final JsonElement result;
    final Throwable exception;

    public ActionLogEntry(int kind, String method, Throwable exception, JsonObject args, JsonObject result) {
        this(TYPE_ACTION, kind, method, args, result, exception);
    }

    ActionLogEntry(int type, int kind, String method, JsonObject args, JsonElement result, Throwable exception) {
        this.type = type;
        this.kind = kind;
        this.method = method;
        this.args = args;
        this.result = result;
        this.exception = exception;
    }
}
