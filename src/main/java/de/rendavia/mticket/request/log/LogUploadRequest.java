/*
 * Uploads a batch of ActionEvent entries to the backend log address as {"logs":[...]} and reports
 * which events were sent together with the HTTP status. The list is held in a field from create
 * until parseResponse, which builds the LogResponse without reading the body. Response validation
 * and the after-response hook are overridden with empty bodies for this request.
 */
package de.rendavia.mticket.request.log;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.model.log.ActionEvent;
import de.rendavia.mticket.model.log.LogResponse;
import de.rendavia.mticket.request.HttpResponse2;
import de.rendavia.mticket.request.SignedJsonRequest;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.List;

public final class LogUploadRequest extends SignedJsonRequest {

    /**
     * This is the same list that was serialized. It is returned in the LogResponse so the caller
     * can match the outcome to its events.
     */
    private List<ActionEvent> logs;

    private LogUploadRequest(Context context, URL url, String body, List<ActionEvent> logs) {
        super(context, url, body);

        this.logs = logs;
    }

    public static LogUploadRequest create(Context context, List<ActionEvent> logs) {
        // The TypeToken gives Gson the element type, so each entry is serialized as an
        // ActionEvent.
        Type type = new TypeToken<List<ActionEvent>>() {
        }.getType();
        JsonObject appHandlerBody = new JsonObject();
        appHandlerBody.add("logs", GsonProvider.getGson().toJsonTree(logs, type));

        URL url = BackendManager.getInstance().getLogUrl();
        return new LogUploadRequest(context, url, appHandlerBody.toString(), logs);
    }

    @Override
    protected Object parseResponse(HttpResponse2 response) {
        LogResponse result = new LogResponse();
        result.setEvents(this.logs);
        // The status is only copied when a response exists. Otherwise the LogResponse holds the
        // events and no status is set.
        if (response != null) {
            result.setHttpStatus(response.getStatus());
        }
        return result;
    }

    @Override
    protected void validateResponse(HttpResponse2 response) throws HttpResponseException {
        // This empty override means the inherited response check does not run for this request, so
        // any status can be recorded by parseResponse.
        return;
    }

    @Override
    protected void afterResponse(HttpResponse2 response) throws SignatureException {
        return;
    }

    @Override
    protected boolean shouldPrepare() {
        return false;
    }
}
