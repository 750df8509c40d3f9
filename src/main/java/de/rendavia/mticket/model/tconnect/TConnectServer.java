/*
 * Carries one login server's settings from a database row to other Android components as a
 * Parcelable. fromCursor fills every field from the column of the same name, the getters only read
 * those values back, and parcelling goes through ParcelUtils as JSON in both directions:
 * writeToParcel writes the object and CREATOR is built by the same helper for this class. Nothing
 * here changes a server once fromCursor has built it.
 */
package de.rendavia.mticket.model.tconnect;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;

/**
 * A T-Connect login server of the manifest: its login page, the URL it returns to and the names of
 * the parameters that carry the result.
 */
public class TConnectServer implements Parcelable {

    private String server_id;
    private String backend;
    private String label;
    private String auth_uri;
    private String done_uri;
    private String logo_ident;
    private String request_code_param;
    private String request_error_param;
    private String request_error_desc_param;

    /**
     * The cursor must already stand on a row, because this method never moves it, and its query
     * must select all nine columns, since getColumnIndex yields -1 for a column the cursor lacks.
     */
    public static TConnectServer fromCursor(Cursor c) {
        TConnectServer s = new TConnectServer();
        s.server_id = c.getString(c.getColumnIndex("server_id"));
        s.backend = c.getString(c.getColumnIndex("backend"));
        s.label = c.getString(c.getColumnIndex("label"));
        s.auth_uri = c.getString(c.getColumnIndex("auth_uri"));
        s.done_uri = c.getString(c.getColumnIndex("done_uri"));
        s.logo_ident = c.getString(c.getColumnIndex("logo_ident"));
        s.request_code_param = c.getString(c.getColumnIndex("request_code_param"));
        s.request_error_param = c.getString(c.getColumnIndex("request_error_param"));
        s.request_error_desc_param = c.getString(c.getColumnIndex("request_error_desc_param"));
        return s;
    }

    public String getServerId() {
        return server_id;
    }

    public String getBackend() {
        return backend;
    }

    public String getLabel() {
        return label;
    }

    public String getAuthUri() {
        return auth_uri;
    }

    public String getDoneUri() {
        return done_uri;
    }

    public String getLogoIdent() {
        return logo_ident;
    }

    public String getRequestCodeParam() {
        return request_code_param;
    }

    public String getRequestErrorParam() {
        return request_error_param;
    }

    public String getRequestErrorDescParam() {
        return request_error_desc_param;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors, because the JSON
        // written below is plain data.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeToParcel and CREATOR must both stay on the ParcelUtils JSON helpers so that one can
        // read what the other wrote; flags go unused.
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<TConnectServer> CREATOR = ParcelUtils.jsonCreator(TConnectServer.class);
}
