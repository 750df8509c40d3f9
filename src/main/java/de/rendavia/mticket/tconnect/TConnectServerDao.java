/*
 * Stores TConnectServer entries in the tconnect_server table through the BaseDao hooks, using
 * server_id as the key and adding no extra query or write constraints. When written, a server with
 * no backend of its own gets the backend key that BackendManager holds at that moment. Reading is
 * delegated to TConnectServer.fromCursor.
 */
package de.rendavia.mticket.tconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.dao.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.tconnect.TConnectServer;

import java.util.List;

/**
 * DAO class for {@link TConnectServer}
 */
public final class TConnectServerDao extends BaseDao {
    /**
     * Projection returned by getAllColumns. It includes "_ID", which addItemValues never sets.
     */
    private static final String[] COLUMNS = new String[] {
            "_ID",
            "backend",
            "server_id",
            "label",
            "auth_uri",
            "done_uri",
            "request_code_param",
            "request_error_param",
            "request_error_desc_param",
            "logo_ident"
    };

    public TConnectServerDao(Context context) {
        // Uses the shared DatabaseProvider instance for the given context.
        this(context, DatabaseProvider.getInstance(context));
    }

    public TConnectServerDao(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @NonNull
    @Override
    protected String getTableName() {
        return "tconnect_server";
    }

    @Override
    protected void addConstraints(ContentValues item) {
        // do nothing
    }

    @Override
    protected String[] appendConstraints(StringBuilder sb) {
        // Returns null, so queries are not filtered by backend even though each row stores one.
        return null;
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return COLUMNS;
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return "server_id";
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder sb, @NonNull List keys) {
        for (TConnectServer server : (List<TConnectServer>) keys) {
            sb.append(server.getServerId()).append(",");
        }
        sb.setLength(sb.length() - 1); // strip last comma
        return null;
    }

    @Override
    protected final void addItemValues(ContentValues values, Object item) {
        final TConnectServer server = (TConnectServer) item;
        values.put("server_id", server.getServerId());
        // Falls back to the backend current in BackendManager at write time.
        if(server.getBackend() == null) {
            values.put("backend", BackendManager.getInstance().getBackendKey());
        } else {
            values.put("backend", server.getBackend());
        }
        values.put("label", server.getLabel());
        values.put("auth_uri", server.getAuthUri());
        values.put("done_uri", server.getDoneUri());
        values.put("logo_ident", server.getLogoIdent());
        values.put("request_code_param", server.getRequestCodeParam());
        values.put("request_error_param", server.getRequestErrorParam());
        values.put("request_error_desc_param", server.getRequestErrorDescParam());
    }

    @Override
    protected final String[] appendPrimaryKeyValue(StringBuilder sb, Object item) {
        final TConnectServer server = (TConnectServer) item;
        sb.append(server.getServerId());
        return null;
    }

    @Override
    protected final Object createItem(Cursor cursor) {
        return TConnectServer.fromCursor(cursor);
    }

}
