/*
 * Fixes the type to TYPE_RESULT, so the entry's invocation row has type 1 and its result may be
 * any JSON element.
 */
package de.rendavia.mticket.storage.log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A logged call that returned a value.
 */
public class ResultLogEntry extends ActionLogEntry {

    public ResultLogEntry(int kind, String method, JsonObject args, JsonElement result, Throwable exception) {
        super(TYPE_RESULT, kind, method, args, result, exception);
    }
}
