/*
 * Maps ManifestEntry objects to rows of the semester table, keyed by semester_id, through the
 * generic BaseDao of the database package. Each entry's group, name and begin and end dates are
 * written to their own columns.
 */
package de.rendavia.mticket.dao.manifest;

import android.content.ContentValues;
import android.content.Context;

import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.manifest.ManifestEntry;

/**
 * The manifest's dated entries (semesters) by group (table semester).
 */
public class ManifestEntryTable extends BaseDao<ManifestEntry> {

    /**
     * Column names of the semester table. The constant names do not always match what they hold:
     * SEMESTER_TYPE stores the entry's group id.
     */
    public enum ManifestEntryColumn {
        SEMESTER_TYPE("semester_type"), NAME("name"), BEGIN("begin"), END("end");

        public final String columnName;

        ManifestEntryColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    public ManifestEntryTable(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected String getIdColumn() {
        return "semester_id";
    }

    @Override
    protected String getTableName() {
        return "semester";
    }

    @Override
    protected ContentValues toContentValues(ContentValues values, ManifestEntry entry) {
        values.put(ManifestEntryColumn.SEMESTER_TYPE.columnName, entry.getGroupId());
        values.put(ManifestEntryColumn.NAME.columnName, entry.getName());
        // Dates are stored as epoch milliseconds from Date.getTime, and a missing date is stored
        // as SQL NULL rather than 0.
        values.put(ManifestEntryColumn.BEGIN.columnName, entry.getBegin() == null ? null : entry.getBegin().getTime());
        values.put(ManifestEntryColumn.END.columnName, entry.getEnd() == null ? null : entry.getEnd().getTime());
        // Returns the same values object it was given, now filled.
        return values;
    }
}
