package de.rendavia.mticket.model.log;

import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

/**
 * The outcome of one log upload: the events it carried and the HTTP status.
 */
public class LogResponse {

    private List<ActionEvent> events;
    private HttpResponseStatus httpStatus;

    public List<ActionEvent> getEvents() {
        return events;
    }

    public void setEvents(List<ActionEvent> events) {
        this.events = events;
    }

    public HttpResponseStatus getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(HttpResponseStatus httpStatus) {
        this.httpStatus = httpStatus;
    }
}
