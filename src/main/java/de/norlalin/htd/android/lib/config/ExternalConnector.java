/*
 * Wraps the extras another app passes in, together with the answer it gets back. from gives a
 * connector only when a "startFunction" extra is present, and the getters read named extras with
 * 0, false or null as defaults. Callers set result and the favourites list, and toIntent packs
 * both into a new Intent.
 */
package de.norlalin.htd.android.lib.config;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * What another app asks of the library, read from the extras it starts HTDActivity with, and
 * the answer it gets back ({@link #toIntent()}): result 1 ok, 2 error, and favourites.
 */
public class ExternalConnector {
    private final Bundle extras;
    private int result = 0;
    private ArrayList<String> favoriten = new ArrayList<String>();

    public ExternalConnector(Bundle extras) {
        // Null extras become an empty Bundle, so each getter returns its default instead of
        // failing.
        this.extras = extras == null ? new Bundle() : extras;
    }

    /** A connector when the extras name a start function. */
    public static ExternalConnector from(Intent intent) {
        Bundle extras = intent.getExtras();
        // Null when there are no extras or no startFunction key, which lets callers tell apart an
        // ordinary start.
        return extras != null && extras.containsKey("startFunction") ? new ExternalConnector(extras) : null;
    }

    public int getStartFunction() {
        return extras.getInt("startFunction", 0);
    }

    public String getAuskunftRequest() {
        return extras.getString("auskunftRequest");
    }

    public String getAuskunftRequestID() {
        return extras.getString("auskunftRequestId");
    }

    public String getWebViewTitle() {
        return extras.getString("webViewTitle");
    }

    public String getWebViewUrl() {
        return extras.getString("webViewUrl");
    }

    public int getFavorit() {
        return extras.getInt("favorit", 0);
    }

    public int getTopseller() {
        return extras.getInt("topseller", 0);
    }

    public String getTicketkaufResponse() {
        return extras.getString("ticketkaufResponse");
    }

    public boolean isConfirmTicket() {
        return extras.getBoolean("confirmTicket", false);
    }

    public String getMsisdn() {
        return extras.getString("msisdn");
    }

    public String getPin() {
        return extras.getString("pin");
    }

    public ArrayList<String> getFavoriten() {
        return favoriten;
    }

    public void setFavoriten(ArrayList<String> favoriten) {
        this.favoriten = favoriten;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public Intent toIntent() {
        // result stays 0 unless setResult was called; the favourites list is sent even when it is
        // empty.
        return new Intent().putExtra("result", result).putStringArrayListExtra("favoriten", favoriten);
    }
}
