package de.rendavia.mticket.model.log;

import de.rendavia.mticket.model.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * One event for the shop's log: what happened, when, and its parameters. Row id, error count and
 * next retry are local and not uploaded.
 */
public class ActionEvent {

    private String action;
    private String description;
    private long date;
    private List<NameValuePair> parameters = new ArrayList<>();
    private transient long id = -1;
    private transient int errorCount;
    private transient long nextRetry;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public List<NameValuePair> getParameters() {
        return parameters;
    }

    public void setParameters(List<NameValuePair> parameters) {
        this.parameters = parameters;
    }

    public void addParameter(NameValuePair parameter) {
        parameters.add(parameter);
    }

    /** Stamps the event with the time it is sent off. */
    public void send() {
        date = System.currentTimeMillis();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public long getNextRetry() {
        return nextRetry;
    }

    public void setNextRetry(long nextRetry) {
        this.nextRetry = nextRetry;
    }
}
