/*
 * Maps resource records (identifier, hash, MIME type, size, URL) between the "resource" table and
 * Resource objects through the BaseDao hooks. Reads are limited to the backend given to the
 * constructor, and each write is tagged with that backend. A second table, resource_hash, holds a
 * hash per backend, which getBackendHash and setBackendHash read and write. openResource turns an
 * identifier into an open file: it reads the row's hash, maps it with FileUtils.getPathForSha1 to
 * a path under the app's "tick" directory, and opens that path. With a null backend the DAO can
 * still query across all backends, but writes and both backend-hash methods throw.
 */
package de.rendavia.mticket.resource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.dao.BaseDao;
import de.rendavia.mticket.storage.SqlPlaceholders;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.services.resources.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class ResourceDao extends BaseDao {
    private static final String TAG = ResourceDao.class.getSimpleName();

    /**
     * Projection returned by getAllColumns; createItem looks these columns up by name, so their
     * order here does not matter.
     */
    private static final String[] COLUMNS = new String[] {
            "identifier",
            "hash",
            "mimetype",
            "size",
            "url"
    };

    /**
     * Backend key that scopes queries and stamps writes; null leaves queries unscoped and forbids
     * writes.
     */
    private String backend;

    @Override
    protected void addItemValues(ContentValues values, Object item) {
        Resource resource = (Resource) item;
        values.put("identifier", resource.getIdentifier());
        values.put("hash", resource.getHash());
        values.put("mimetype", resource.getMimeType());
        values.put("size", resource.getSize());
        values.put("url", resource.getUrl());
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sb, Object item) {
        Resource resource = (Resource) item;
        sb.append("?");
        return new String[] { resource.getIdentifier() };
    }

    @Override
    protected Object createItem(Cursor cursor) {
        // Builds a Resource from the current cursor row; size is read as an int.
        return new Resource(
                cursor.getString(cursor.getColumnIndex("identifier")),
                cursor.getString(cursor.getColumnIndex("hash")),
                cursor.getString(cursor.getColumnIndex("mimetype")),
                cursor.getInt(cursor.getColumnIndex("size")),
                cursor.getString(cursor.getColumnIndex("url"))
        );
    }

    /**
     * Directory that holds resource files: the app's private files directory plus "tick".
     * getResourcePath resolves hashes below it.
     */
    public static String getResourceDirectory(Context context) {
        return context.getFilesDir() + File.separator + "tick";
    }

    public ResourceDao(Context context, DatabaseProvider databaseProvider, String backend) {
        super(context, databaseProvider);
        this.backend = backend;
    }

    @NonNull
    @Override
    protected String getTableName() {
        return "resource";
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return "identifier";
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder sb, @NonNull List keys) {
        int n = keys.size();
        SqlPlaceholders.appendPlaceholders(sb, n);
        String[] args = new String[n];
        for (int i = 0; i < n; ++i) {
            Resource resource = (Resource) keys.get(i);
            args[i] = resource.getIdentifier();
        }
        return args;
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return COLUMNS;
    }

    @Override
    protected String[] appendConstraints(StringBuilder sb) {
        // A null backend returns no constraint, so queries see rows of every backend; otherwise
        // "backend = ?" is joined with AND and bound to the key.
        if (backend == null) {
            return null;
        }
        else {
            appendAnd(sb).append("backend = ?");
            return new String[] { backend };
        }
    }

    @Override
    protected void addConstraints(ContentValues values) {
        // Throwing here stops rows from being written without a backend value.
        if (backend == null) {
            throw new UnsupportedOperationException("Only queries allowed when backend == null");
        }
        else {
            values.put("backend", backend);
        }
    }

    public final String getBackendHash() {
        if (backend == null) {
            throw new UnsupportedOperationException("Backend is not set");
        }
        else {
            // Returns the stored hash for this backend, or null if resource_hash has no row for
            // it.
            return findHashByBackend(backend);
        }
    }

    public final void setBackendHash(String hash) {
        if (backend == null) {
            throw new UnsupportedOperationException("Backend is not set");
        }
        else {
            // INSERT OR REPLACE makes a conflicting existing row be replaced instead of failing
            // the insert.
            String sql = "INSERT OR REPLACE INTO resource_hash (" + "backend, hash" + ") VALUES (?, ?);";
            String[] values = new String[] { backend, hash };
            getDatabaseProvider().getWritableDatabase().execSQL(sql, values);
        }
    }

    private String findHashByBackend(String backend) {
        Cursor cursor = null;

        try {
            String[] whereArgs = new String[] { backend };
            cursor = getDatabaseProvider().getReadableDatabase().
                    query("resource_hash",
                            new String[]{"hash"},
                            "backend = ?", whereArgs,
                            null, null, null, null);
            // Only the first matching row is read; an empty result falls through to return null.
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Looks up the hash by identifier alone, without the backend constraint, and returns the file
     * path or null when no row matches.
     */
    private String getResourcePath(String key) {
        Cursor cursor = null;
        SQLiteDatabase db = getDatabaseProvider().getWritableDatabase();
        String[] whereArgs = new String[] { key };

        try {
            cursor = db.query(getTableName(),
                    new String[] { "hash" },
                    "identifier = ?",
                    whereArgs,
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                String fileHash = cursor.getString(0);
                return FileUtils.getPathForSha1(getResourceDirectory(getContext()), fileHash);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * The caller must close the returned stream. Returns null when no row matches or the file is
     * missing; a missing file is logged, not thrown.
     */
    public final InputStream openResource(String key) {
        InputStream inputStream = null;
        String resourcePath = getResourcePath(key);
        if (resourcePath != null) {
            try {
                inputStream = new FileInputStream(new File(resourcePath));
            } catch (FileNotFoundException e) {
                LogCat.stackTrace(TAG, "openResourceByKey", e);
            }
        }

        return inputStream;
    }
}
