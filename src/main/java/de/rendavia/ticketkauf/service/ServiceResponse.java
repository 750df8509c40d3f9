package de.rendavia.ticketkauf.service;

import de.rendavia.mticket.request.HttpResponse2;

/**
 * The outcome of a request run by RequestExecutor: the parsed result (null on failure), the HTTP
 * response (a local status for a request that got none) and the error, if any.
 */
public class ServiceResponse<T> {

    private final T result;
    private final HttpResponse2 response;
    private final Exception error;

    public ServiceResponse(T result, HttpResponse2 response, Exception error) {
        this.result = result;
        this.response = response;
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public HttpResponse2 getResponse() {
        return response;
    }

    public Exception getError() {
        return error;
    }
}
