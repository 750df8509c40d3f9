/*
 * Maps stored basic-auth credentials between AuthCredential objects and table rows.
 * toContentValues fills a row from an object. Both lookups build a WHERE clause with ?
 * placeholders and pass it to the private find, which turns every matching row into a new
 * AuthCredential. Results come back sorted by the id column.
 */
package de.rendavia.mticket.repository.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.auth.AuthCredential;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored basic-auth credentials (table htaccess_storage).
 */
public class CredentialRepository extends BaseDao<AuthCredential> {

    /**
     * Primary key column; find also orders its results by it.
     */
    public static final String ID_COLUMN = "htaccess_storage_id";

    public enum CredentialColumn {
        PROTOCOL("protocol"), PORT("port"), HOST("host"), REALM("realm"), USERNAME("username"), PASSWORD("password");

        public final String columnName;

        CredentialColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    public CredentialRepository(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected String getIdColumn() {
        return ID_COLUMN;
    }

    @Override
    protected String getTableName() {
        return "htaccess_storage";
    }

    @Override
    protected ContentValues toContentValues(ContentValues values, AuthCredential c) {
        values.put(CredentialColumn.PROTOCOL.columnName, c.getProtocol());
        values.put(CredentialColumn.PORT.columnName, c.getPort());
        values.put(CredentialColumn.HOST.columnName, c.getHost());
        values.put(CredentialColumn.REALM.columnName, c.getRealm());
        values.put(CredentialColumn.USERNAME.columnName, c.getUsername());
        values.put(CredentialColumn.PASSWORD.columnName, c.getPassword());
        return values;
    }

    /** The credentials for the URL's protocol, host and port (the default port if it names none). */
    public List<AuthCredential> findByUrl(URL url) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return find(CredentialColumn.PROTOCOL.columnName + " = ? AND " + CredentialColumn.HOST.columnName + " = ? AND "
                + CredentialColumn.PORT.columnName + " = ?", url.getProtocol(), url.getHost(), String.valueOf(port));
    }

    /**
     * Matches on host and realm only, so the result may include credentials for any protocol and
     * port of that host.
     */
    public List<AuthCredential> findByHostAndRealm(String host, String realm) {
        return find(CredentialColumn.HOST.columnName + " = ? AND " + CredentialColumn.REALM.columnName + " = ?", host, realm);
    }

    private List<AuthCredential> find(String where, String... args) {
        List<AuthCredential> list = new ArrayList<>();
        // A null column list selects every column. Columns are looked up by name below, so their
        // order in the table does not matter.
        Cursor c = database.query(getTableName(), null, where, args, null, null, ID_COLUMN);
        try {
            while (c.moveToNext()) {
                list.add(new AuthCredential(c.getString(c.getColumnIndex(CredentialColumn.PROTOCOL.columnName)),
                        c.getInt(c.getColumnIndex(CredentialColumn.PORT.columnName)),
                        c.getString(c.getColumnIndex(CredentialColumn.HOST.columnName)),
                        c.getString(c.getColumnIndex(CredentialColumn.REALM.columnName)),
                        c.getString(c.getColumnIndex(CredentialColumn.USERNAME.columnName)),
                        c.getString(c.getColumnIndex(CredentialColumn.PASSWORD.columnName))));
            }
        } finally {
            // Closed in finally, so the cursor is released even if a getter or the constructor
            // throws partway through.
            c.close();
        }
        return list;
    }
}
