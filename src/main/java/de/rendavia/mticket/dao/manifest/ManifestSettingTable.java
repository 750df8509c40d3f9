/*
 * Stores the manifest's settings in the holidays table, keyed by holidays_id. Rows are supplied
 * directly as ContentValues rather than converted from a model object.
 */
package de.rendavia.mticket.dao.manifest;

import android.content.ContentValues;
import android.content.Context;

import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;

/**
 * The manifest's settings, one row (table holidays).
 */
public class ManifestSettingTable extends BaseDao<ContentValues> {

    /**
     * holidays is the only column this enum names.
     */
    public enum SettingColumn {
        HOLIDAYS("holidays");

        public final String columnName;

        SettingColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    public ManifestSettingTable(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected String getIdColumn() {
        return "holidays_id";
    }

    @Override
    protected String getTableName() {
        return "holidays";
    }

    @Override
    protected ContentValues toContentValues(ContentValues values, ContentValues settings) {
        // The settings are copied as they are, so every key they contain becomes a column of the
        // row; nothing checks the keys against SettingColumn.
        values.putAll(settings);
        return values;
    }

    /**
     * Declared public here; it passes the values unchanged to the base implementation and returns
     * its result.
     */
    @Override
    public long insertValues(ContentValues values) {
        return super.insertValues(values);
    }
}
