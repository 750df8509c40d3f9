package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.NameValuePair;
import de.rendavia.mticket.model.log.ActionEvent;
import de.rendavia.mticket.repository.DatabaseLogger;

/**
 * Reports events to the shop: they are kept in the log table until the log upload sends them.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void send(Context context, ActionEvent event) {
        new DatabaseLogger(context, DatabaseProvider.getInstance(context)).insert(event);
    }

    public static ActionEvent createEvent(String ticketId, String message) {
        ActionEvent event = new ActionEvent();
        event.setAction("error_report");
        event.setDescription(message);
        event.addParameter(new NameValuePair("ticket_id", ticketId));
        return event;
    }
}
