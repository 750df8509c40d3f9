/*
 * An exception that carries the whole HTTP response; its message is the server's message when
 * there is one, otherwise "HTTP " followed by the status code.
 */
package de.rendavia.mticket.exception;

import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * A response with an unexpected status; it carries the whole response.
 */
public class HttpResponseException extends Exception {

    /**
     * transient keeps the response out of Java serialization, so after deserialization this field
     * is null.
     */
    private final transient HttpResponse2 response;

    public HttpResponseException(HttpResponse2 response) {
        // For example, a status of 404 with no server message gives the message "HTTP 404".
        super(response.getStatus().hasServerMessage() ? response.getStatus().getServerMessage()
                : "HTTP " + response.getStatus().getStatusCode());
        this.response = response;
    }

    public HttpResponse2 getResponse() {
        return response;
    }

    public HttpResponseStatus getResponseStatus() {
        return response.getStatus();
    }
}
