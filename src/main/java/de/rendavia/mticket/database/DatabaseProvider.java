/*
 * Creates, opens and migrates the app's single SQLite database through Android's SQLiteOpenHelper,
 * handing one shared helper to every caller through getInstance. On first open the framework calls
 * onConfigure, then onCreate for a new file, onUpgrade for a stored version below 34 or
 * onDowngrade for one above it, and finally onOpen, which leaves foreign key enforcement switched
 * on. onCreate builds every current table from the static create helpers. onUpgrade runs a
 * fall-through chain of static migration steps that alter, rebuild or copy tables; downgrades and
 * unknown old versions drop every table and start over. The static helpers share sContext for
 * preference access and read the current backend key from BackendManager. Several product
 * migrations empty the product table and remove LAST_MANIFEST_SYNC together.
 */
package de.rendavia.mticket.database;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import de.rendavia.android.libesp.MobileShopPrefKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.json.adapters.DateSerializer;
import de.rendavia.mticket.repository.DatabaseLogger;
import de.rendavia.mticket.repository.auth.CredentialRepository;
import de.rendavia.mticket.dao.manifest.ManifestEntryTable.ManifestEntryColumn;
import de.rendavia.mticket.dao.manifest.ManifestSettingTable;
import de.rendavia.mticket.persistence.product.FavoriteTable;
import de.rendavia.mticket.persistence.product.FavoriteTable.FavoriteColumn;
import de.rendavia.mticket.productcache.ProductDao.ProductColumn;
import de.rendavia.mticket.productcache.ProductPresetDao;
import de.rendavia.mticket.storage.TicketDao.TicketColumn;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.storage.TicketMetaDao.TicketMetaColumn;
import de.rendavia.mticket.storage.TicketTemplateDao;
import de.rendavia.mticket.storage.TicketTemplateDao.TicketTemplateColumn;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseProvider extends SQLiteOpenHelper {

    public static final int ID_NONE = -1;
    private static final String TAG = DatabaseProvider.class.getSimpleName();
    /**
     * Schema version handed to SQLiteOpenHelper. Raising it needs a new case for the previous
     * value at the end of the switch in onUpgrade, with the break moved below it; otherwise a file
     * at the old value lands in default, and every table is dropped.
     */
    private static final int DATABASE_VERSION = 34;
    private static final String DATABASE_NAME = "mTicket.db";
    /**
     * Names of the two layout tables that only upgradeBlocksIntoProductColumn uses, to drop them;
     * no create method in this class builds them.
     */
    private static final String TABLE_NAME_BLOCK = "layout_block";
    private static final String TABLE_NAME_FIELD = "layout_field";
    /**
     * Upgrade helpers are static and read preferences through this context. It is set before the
     * constructor runs, and onUpgrade only runs on the first database open, so it is set by then.
     * Only the first caller's application context is kept.
     */
    private static Context sContext = null;
    /**
     * Shared helper handed out by getInstance; it is replaced whenever a call arrives with an
     * application context different from sContext.
     */
    private static DatabaseProvider sInstance = null;
    /**
     * Set by onUpgrade and onDowngrade and never cleared in this class, so once either has run it
     * stays true for the rest of the process; read through hasDatabaseStructureChanged.
     */
    private static boolean sDatabaseChanged = false;

    /**
     * Private so that instances come only from getInstance. The null factory gives default
     * cursors, and the version lets SQLiteOpenHelper choose between onCreate, onUpgrade and
     * onDowngrade on first open.
     */
    private DatabaseProvider(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the shared instance.
     *
     * @param context ApplicationContext
     * @return the same instance for every call
     */
    public static synchronized DatabaseProvider getInstance(Context context) {
        // Only the first call of an application creates the instance. Later calls ignore their
        // context and return the same object; another application (as each test runs in) gets
        // its own, since the files of the first may be gone.
        if (sInstance == null || sContext != context.getApplicationContext()) {
            sContext = context.getApplicationContext();
            sInstance = new DatabaseProvider(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Runs after any create, upgrade or downgrade callback, each time a connection is opened.
     * Foreign key enforcement is set only on writable connections, so it is back on after
     * onConfigure switched it off for a file with a newer version.
     */
    @SuppressLint("NewApi")
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.needUpgrade(DATABASE_VERSION);
        if (!db.isReadOnly()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            } else {
                db.setForeignKeyConstraintsEnabled(true);
            }
        }
    }

    /**
     * Runs before onCreate, onUpgrade and onDowngrade. A stored version above 34 leads to
     * onDowngrade dropping every table, and with enforcement off those drops are not subject to
     * foreign key actions such as the cascades from ticket to ticket_meta. Upgrades and new files
     * run with enforcement on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onConfigure(SQLiteDatabase db) {
        // foreign keys are switched off while a newer database version is opened
        super.onConfigure(db);
        if (db.getVersion() > DATABASE_VERSION) {
            db.setForeignKeyConstraintsEnabled(false);
        } else {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * The order puts referenced tables ahead of the tables whose foreign keys or triggers point at
     * them: product before favorite and category_product_relation, category before the relation
     * table, ticket before ticket_meta. createTableTicketTemplate is not called, so new files
     * never have a ticket_template table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableSemester(db);
        createTableHoliday(db);
        createTableCategory(db);
        createTableProduct(db);
        createTableFavorite(db);
        createTableCategoryProductRelation(db);
        createTableTicket(db);
        createTableTicketMeta(db);
        createTableHtaccessStorage(db);
        createTableLogMessages(db);
        createTableResource(db);
        createTableLocation(db);
        createTableResourceHash(db);
        createTableInvocation(db);
        createTableTicketUser(db);
        createTableProductPresets(db);
        createTableCredit(db);
        createTableTConnectServers(db);
        createTableWidget(db);
    }

    /**
     * Both accessors lock on the shared instance, so threads opening the database for the first
     * time at once wait for each other instead of running the create or upgrade callbacks side by
     * side.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * Empty so that a caller closing the helper after its work does not close the connection that
     * other users of the shared instance still hold; nothing in this class closes it.
     */
    @Override
    public synchronized void close() {
        // the shared instance stays open
    }

    /**
     * Before the steps run, the flag reported by hasDatabaseStructureChanged is set. Each case
     * adds what its version lacked and falls into the next, so a stored version of N runs every
     * step from N up to 33.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        sDatabaseChanged = true;
        // The framework normally routes a higher stored version to onDowngrade itself; this guard
        // sends such a call to the same rebuild if it arrives here.
        if (oldVersion > newVersion) {
            onDowngrade(db, oldVersion, newVersion);
            return;
        }
        // NEVER break between cases, so an old version
        // reaches the latest version
        if (oldVersion <= 17) {
            upgradeTableFavoritesRemoveForeignKey(db);
        }
        // Example: a stored version of 30 enters at case 30 and runs the steps for 30, 31, 32 and
        // 33, then breaks; a stored version of 33 runs only the voucher column step, and versions
        // 1 to 3 match no case and reach default.
        switch (oldVersion) {
            case 4:
                // The second step drops and recreates product with the current column set, so
                // every later product ALTER step in this chain finds its column already present
                // and skips it.
                upgradeTableFavoriteAddColumnSummary(db);
                upgradeTableProductRemoveZoneFieldsAddAnonymous(db);

            case 5:
                upgradeTableProductRemoveFavoriteTrigger(db);

            case 6:
                upgradeTableTicketAddAztecContentAndParameters(db);

            case 7:
                upgradeTableFavoritesAddColumnOrder(db);

            case 8:
                upgradeTableProductAddIsUnsaleableAndValidityHint(db);
                // Both tables are created here with their current columns, so for files coming
                // from 8 the log column steps at 9 and 11 add nothing; the step at 11 still fills
                // NULL backend keys.
                createTableHtaccessStorage(db);
                createTableLogMessages(db);
                upgradeTableTicketAddDisplayAndTemplateEnd(db);

            case 9:
                upgradeTableLogMessagesAddErrorcountAndRetryDate(db);

            case 10:
                upgradeTableFavoritesAddBackendKey(db);
                upgradeTableTicketsAddBackendKeyAnonymousCustomerCode(db);

            case 11:
                upgradeTableLogMessagesAddBackendKey(db);

            case 12:
                // The resource table created here already has the backend column; case 15 rebuilds
                // it anyway and stamps every row with the current backend key.
                createTableResource(db);

            case 13:
                createTableLocation(db);

            case 14:
                // The favorite rebuild keeps only favorites whose product exists.
                // addTicketSignature then splits the old ticket table into ticket, ticket_meta and
                // ticket_template.
                upgradeTableFavoritesRemoveForeignKeyConstraints(db);
                addTicketSignature(db);

            case 15:
                upgradeTableResourceAddBackendColumn(db);

            case 16:
                createTableResourceHash(db);

            case 17:
                upgradeTableProductAddVisibleInColumns(db);

            case 18:
                upgradeTableProductAddNeedsAuthentication(db);

            case 19:
                upgradeTableProductAddColumnSemesterType(db);

            case 20:
                // Meta and template content move into JSON columns of the ticket row. ticket_meta
                // itself stays, while ticket_template is dropped by the next step.
                copyTableTicketMetaToTicket(db);
                deleteTableTicketTemplate(db);
                createTableInvocation(db);

            case 21:
                upgradeTableProductAddColumnsTopSeller(db);

            case 22:
                createTableTicketUser(db);

            case 23:
                // Empties product, drops the layout tables and clears LAST_MANIFEST_SYNC; the
                // layout tables must exist here, because the drop statements have no IF EXISTS.
                upgradeBlocksIntoProductColumn(db);
                createTableCredit(db);
                createTableProductPresets(db);

            case 24:
                upgradeTableTicketUserAddBackendKey(db);

            case 25:
                createTableTConnectServers(db);

            case 26:
                createTableWidget(db);
                upgradeTableFavoritesAddProductRefAndPath(db);

            case 27:
                upgradeTableTicketMetaColumnMastertype(db);

            case 28:
                upgradeTConnectServerErrorParameters(db);

            case 29:
                // Removes the manifest sync timestamp without emptying any table; the product
                // helpers use the same key removal together with deleting product rows.
                PrefsHelper.remove(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
                upgradeTableCategoryCategoryLevel(db);
                upgradeTableCategoryRelationCategoryLevel(db);

            case 30:
                upgradeTableProductAddStartingPrice(db);

            case 31:
                upgradeTableLocationAddBackendColumn(db);

            case 32:
                upgradeTableTicketMetaPriceVatCurrency(db);

            case 33:
                upgradeTableProductAddColumPurchaseOnlyWithProductVoucher(db);
                // Only case 33, the newest version the file can have reached, stops the
                // fall-through; every stored version from 4 to 33 leaves the switch here.
                break;
            // Reached by stored versions that have no case, such as 1 to 3: no data survives,
            // because every table is dropped and the current schema is built as for a new file.
            default:
                dropAllTables(db);
                onCreate(db);
                return;
        }
    }

    /**
     * Called by SQLiteOpenHelper when the file carries a version above 34, and by the guard in
     * onUpgrade. It keeps no data: every table except the two internal ones is dropped, then
     * onCreate builds the current schema.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        sDatabaseChanged = true;
        dropAllTables(db);
        onCreate(db);
    }

    /**
     * True only after an upgrade or downgrade ran in this process; a new file built by onCreate
     * alone, or a file already at 34, leaves it false.
     */
    public static boolean hasDatabaseStructureChanged() {
        return sDatabaseChanged;
    }

    /**
     * Table names come from sqlite_master at call time, not from a fixed list, so dropAllTables
     * also removes tables that older versions created and the current schema no longer knows.
     */
    private static List<String> getTableNames(SQLiteDatabase db) {
        // some additional tables are created by default, which should not be seen/removed,
        // so the current tables are queried...
        List<String> tables = new ArrayList<String>();
        Cursor cTable = null;
        try {
            // Filtering on type='table' leaves out indexes, triggers and views; SQLite removes a
            // table's triggers and indexes when the table itself is dropped.
            cTable = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            while (cTable.moveToNext()) {
                tables.add(cTable.getString(cTable.getColumnIndex("name")));
            }
            // android_metadata is the table Android keeps for the database locale, and
            // sqlite_sequence appears once an AUTOINCREMENT table such as ticketuser exists;
            // SQLite refuses to drop the latter, so both stay out of the drop list.
            tables.remove("android_metadata"); // fix, if exist..
            tables.remove("sqlite_sequence"); // for auto increment tables..
        } finally {
            if (cTable != null) {
                cTable.close();
            }
        }
        return tables;
    }

    /**
     * Returns a list of table columns.
     *
     * @return a String-List contains all column names
     */
    public static List<String> getTableColumns(SQLiteDatabase db, String tableName) {
        List<String> columns = new ArrayList<String>();
        Cursor cColumn = null;
        try {
            cColumn = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            while (cColumn.moveToNext()) {
                columns.add(cColumn.getString(cColumn.getColumnIndex("name")));
            }
        } finally {
            if (cColumn != null) {
                cColumn.close();
            }
        }
        return columns;
    }

    /**
     * After this, only the two internal tables remain, which is the state onCreate expects; its
     * CREATE statements have no IF NOT EXISTS and would throw on a leftover table.
     */
    private static void dropAllTables(SQLiteDatabase db) {
        dropTables(db, getTableNames(db));
    }

    @SuppressLint("NewApi")
    private static void dropTables(SQLiteDatabase db, List<String> tableNames) {
        for (String t : tableNames) {
            // Each drop runs in the order sqlite_master returned the names; IF EXISTS keeps a name
            // that already went away from stopping the loop.
            db.execSQL("DROP TABLE IF EXISTS " + t);
        }
    }

    /**
     * Column names come from ManifestEntryColumn, so changing a columnName there alters only new
     * files; existing files keep the old name unless an upgrade step renames the column.
     */
    private static void createTableSemester(final SQLiteDatabase db) {
        String prefix = "CREATE TABLE semester( semester_id INTEGER PRIMARY KEY, ";
        String columns = ManifestEntryColumn.SEMESTER_TYPE.columnName + " INTEGER, "
                + ManifestEntryColumn.NAME.columnName + " VARCHAR(255), "
                + ManifestEntryColumn.BEGIN.columnName + " INTEGER, "
                + ManifestEntryColumn.END.columnName + " INTEGER);";

        final String createTableSemester = prefix + columns;

        db.execSQL(createTableSemester);
    }

    private static void createTableHoliday(final SQLiteDatabase db) {
        String prefix = "CREATE TABLE holidays( holidays_id INTEGER PRIMARY KEY, ";

        // The holidays table has a single TEXT column besides its key, named by the settings enum.
        String columns = ManifestSettingTable.SettingColumn.HOLIDAYS.columnName + " TEXT);";

        final String createTableHolidays = prefix + columns;

        db.execSQL(createTableHolidays);
    }

    /**
     * The trigger aborts deleting a category while any relation row still points at it. Together
     * with the product delete trigger and fk_delete_category, removing a product removes its
     * relation rows, and a category left without relation rows is deleted after them.
     */
    private static void createTableCategory(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE category"
                + "(category_id INTEGER PRIMARY KEY, "
                + "category_name TEXT, "
                + "category_sort INTEGER, "
                + "category_parent INTEGER, "
                + "category_level INTEGER, "
                + "category_depth INTEGER)");

        // foreign key trigger
        db.execSQL("CREATE TRIGGER "
                + "fk_check_category_product_relation "
                + "BEFORE DELETE ON category "
                + "FOR EACH ROW BEGIN "
                + "SELECT RAISE(ABORT, 'Foreign Key Violation') WHERE "
                + "(SELECT category "
                + "FROM category_product_relation WHERE "
                + "category "
                + "= OLD.category_id) IS NOT NULL; "
                + "END;");
    }

    /**
     * Example of the trigger chain: deleting product 7, which is the only product in category 3,
     * first deletes its relation rows; fk_delete_category then finds no row for category 3 and
     * deletes it, and the category guard lets that delete pass.
     */
    private static void createTableProduct(SQLiteDatabase db) {
        // prefix string build
        String prefix = "CREATE TABLE product( product_id INTEGER PRIMARY KEY, ";
        // The columns follow the enum order in ProductColumn; a column added here also needs an
        // upgrade step, or files created before the change never get it.
        String columns = ProductColumn.TICKET_NAME.columnName + " TEXT, "
                + ProductColumn.TICKET_MATCHING_NAME.columnName + " TEXT, "
                + ProductColumn.TICKET_DESCRIPTION.columnName + " TEXT, "
                + ProductColumn.TICKET_DESCRIPTION_DETAILED.columnName + " TEXT, "
                + ProductColumn.VU_NAME.columnName + " TEXT, "
                + ProductColumn.VU_ROLE.columnName + " TEXT, "
                + ProductColumn.SORT_ORDER.columnName + " INTEGER, "
                + ProductColumn.VISIBLE.columnName + " INTEGER, "
                + ProductColumn.SALE_DATE_FROM.columnName + " INTEGER, "
                + ProductColumn.SALE_DATE_TO.columnName + " INTEGER, "
                + ProductColumn.ANONYMOUS.columnName + " INTEGER, "
                + ProductColumn.IS_UNSALEABLE.columnName + " INTEGER, "
                + ProductColumn.INSTANTLY_VALIDITY_HINT.columnName + " TEXT, "
                + ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName + " INTEGER, "
                + ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName + " INTEGER, "
                + ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName + " INTEGER, "
                + ProductColumn.STORABLE_AS_FAVORITE.columnName + " INTEGER, "
                + ProductColumn.NEEDS_AUTHENTICATION.columnName + " INTEGER, "
                + ProductColumn.SEMESTER_TYPE.columnName + " INTEGER, "
                + ProductColumn.TOP_SELLER.columnName + " INTEGER, "
                + ProductColumn.TOP_SELLER_SORT_ORDER.columnName + " INTEGER, "
                + ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName + " TEXT,"
                + ProductColumn.STARTING_PRICE.columnName + " TEXT,"
                + ProductColumn.CURRENCY.columnName + " TEXT, "
                + ProductColumn.BLOCKS.columnName + " TEXT);";

        final String createTableProduct = prefix + columns;

        db.execSQL(createTableProduct);

        // foreign key trigger
        db.execSQL("CREATE TRIGGER "
                + "fk_delete_category_product_relation_by_product_id "
                + "BEFORE DELETE ON product "
                + "FOR EACH ROW BEGIN "
                + "DELETE FROM category_product_relation WHERE "
                + "product = OLD.product_id; "
                + "END;");
    }

    /**
     * Used only when upgrading from version 4. The table is rebuilt rather than altered, so
     * product data is lost; the trigger is dropped first so that the favorite-deleting trigger of
     * older files does not survive.
     */
    private static void upgradeTableProductRemoveZoneFieldsAddAnonymous(SQLiteDatabase db) {
        // recreate the product table with the current columns
        db.execSQL("DROP TRIGGER IF EXISTS fk_delete_favorite_by_product_id");
        // Rows are deleted before the drop, so any delete trigger still defined on product runs
        // for each row first, including the one that removes its category relations.
        db.execSQL("DELETE FROM product");
        db.execSQL("DROP TABLE IF EXISTS product");
        // DROP TABLE removed the old product triggers, so the trigger that createTableProduct
        // creates again does not clash with one of the same name.
        createTableProduct(db);
    }

    /**
     * The trigger name belongs to older files; IF EXISTS makes the step harmless when case 4
     * already removed it.
     */
    private static void upgradeTableProductRemoveFavoriteTrigger(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS fk_delete_favorite_by_product_id");
    }

    private static void upgradeTableProductAddIsUnsaleableAndValidityHint(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        db.execSQL("DELETE FROM product");
        PrefsHelper.remove(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);

        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append("product");
        sb.append(" ADD COLUMN ");

        String new_column = ProductColumn.IS_UNSALEABLE.columnName + " INTEGER;";
        if (!columns.contains(ProductColumn.IS_UNSALEABLE.columnName)) {
            db.execSQL(sb + new_column);
        }

        new_column = ProductColumn.INSTANTLY_VALIDITY_HINT.columnName + " TEXT;";
        if (!columns.contains(ProductColumn.INSTANTLY_VALIDITY_HINT.columnName)) {
            db.execSQL("" + sb + new_column);
        }

    }

    /**
     * Each of the three columns is added separately when missing, so a table that already has some
     * of them gets only the rest.
     */
    private static void upgradeTableProductAddVisibleInColumns(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append("product");
        sb.append(" ADD COLUMN ");

        int columnsAdded = 0;
        String new_column = ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName + " INTEGER;";
        if (!columns.contains(ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName)) {
            db.execSQL(sb + new_column);
            columnsAdded++;
        }

        new_column = ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName + " INTEGER;";
        if (!columns.contains(ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName)) {
            db.execSQL(sb + new_column);
            columnsAdded++;
        }

        new_column = ProductColumn.STORABLE_AS_FAVORITE.columnName + " INTEGER;";
        if (!columns.contains(ProductColumn.STORABLE_AS_FAVORITE.columnName)) {
            db.execSQL(sb + new_column);
            columnsAdded++;
        }

        // Example: if only visible_in_productlist was missing, one ALTER runs, columnsAdded
        // becomes 1, and product rows plus the manifest sync key are cleared; with all three
        // present nothing is cleared.
        if (columnsAdded > 0) {
            // add columns and delete all products in table
            db.execSQL("DELETE FROM product");
            PrefsHelper.remove(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * Products and the sync timestamp are cleared only when the column was actually added; a file
     * whose table was rebuilt at case 4 keeps its rows.
     */
    private static void upgradeTableProductAddNeedsAuthentication(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append("product");
        sb.append(" ADD COLUMN ");

        final String new_column = ProductColumn.NEEDS_AUTHENTICATION.columnName + " INTEGER;";
        if (!columns.contains(ProductColumn.NEEDS_AUTHENTICATION.columnName)) {
            db.execSQL(sb + new_column);
            // clear products so the manifest gets synced again
            db.execSQL("DELETE FROM product");
            PrefsHelper.remove(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * Same pattern as the authentication column: ALTER, then clearing rows and the sync key only
     * when the column was missing.
     */
    private static void upgradeTableProductAddColumnSemesterType(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        final String new_column = ProductColumn.SEMESTER_TYPE.columnName + " INTEGER;";
        if (!columns.contains(ProductColumn.SEMESTER_TYPE.columnName)) {
            db.execSQL("ALTER TABLE product ADD COLUMN " + new_column);
            //clear products to initialize new manifest
            db.execSQL("DELETE FROM product");
            PrefsHelper.remove(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * Adds the three top seller columns one by one when missing, counting the additions to decide
     * whether products and the sync key are cleared.
     */
    private static void upgradeTableProductAddColumnsTopSeller(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        List<String> columns = getTableColumns(db, "product");
        sb.append("ALTER TABLE ");
        sb.append("product");
        sb.append(" ADD COLUMN ");
        StringBuilder builder = new StringBuilder();
        int columnsAdded = 0;

        String newTopSellerDatabaseColumn = ProductColumn.TOP_SELLER.columnName + " INTEGER;";
        if (!columns.contains(ProductColumn.TOP_SELLER.columnName)) {
            // builder is empty at this point, so appending sb and the column text yields the same
            // statement as the sb + text form used below.
            db.execSQL(builder.append(sb).append(newTopSellerDatabaseColumn).toString());
            columnsAdded++;
        }

        final String newTopSellerSortOrder = ProductColumn.TOP_SELLER_SORT_ORDER.columnName + " INTEGER;";
        if (!columns.contains(ProductColumn.TOP_SELLER_SORT_ORDER.columnName)) {
            db.execSQL(sb + newTopSellerSortOrder);
            columnsAdded++;
        }

        final String newTopSellerCategory = ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName + " TEXT;";
        if (!columns.contains(ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName)) {
            db.execSQL(sb + newTopSellerCategory);
            columnsAdded++;
        }

        if (columnsAdded > 0) {
            //update must be started if some new columns are added
            db.execSQL("DELETE FROM product");
            PrefsHelper.remove(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * Newest product step, reached by every upgrade from 4 to 33; it clears products and the sync
     * key only if the voucher column had to be added.
     */
    private static void upgradeTableProductAddColumPurchaseOnlyWithProductVoucher(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append("product");
        sb.append(" ADD COLUMN ");

        int columnsAdded = 0;
        String new_column = ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName + " INTEGER;";
        if (!columns.contains(ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName)) {
            db.execSQL(sb + new_column);
            columnsAdded++;
        }

        if (columnsAdded > 0) {
            // add columns and delete all products in table
            db.execSQL("DELETE FROM product");
            PrefsHelper.remove(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * The id column comes from FavoriteTable.ID_COLUMN while the others come from FavoriteColumn.
     * The product id is NOT NULL but has no declared foreign key; the insert trigger below checks
     * it instead.
     */
    private static void createTableFavorite(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("favorite").append("( ");
        sb.append(FavoriteTable.ID_COLUMN).append(" INTEGER PRIMARY KEY, ");
        sb.append(FavoriteColumn.BACKEND_KEY.columnName).append(" TEXT, ");
        sb.append(FavoriteColumn.FAVORITE_ORDER.columnName).append(" INTEGER, ");
        sb.append(FavoriteColumn.FAVORITE_NAME.columnName).append(" TEXT, ");
        sb.append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName);
        sb.append(" INTEGER NOT NULL, ");
        sb.append(FavoriteColumn.PRODUCT_REF.columnName).append(" TEXT, ");
        sb.append(FavoriteColumn.PRODUCT_PATH.columnName).append(" TEXT, ");
        sb.append(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName).append(" TEXT, ");
        sb.append(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName).append(" TEXT ");
        sb.append(");");
        db.execSQL(sb.toString());

        // The trigger name is built from the product id column's name, while the upgrade steps
        // drop it by a literal name; the two must stay equal, or a drop misses the trigger and the
        // next CREATE TRIGGER of the same name fails.
        StringBuilder sb2 = new StringBuilder();
        sb2.append("CREATE TRIGGER");
        sb2.append(" fk_insert_favorite_");
        sb2.append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName);
        sb2.append(" BEFORE INSERT ON favorite");
        // The CASE aborts an insert when no product row has the new favorite's product id, so a
        // favorite can only be saved for a product present at that moment; no trigger made here
        // removes favorites when their product is deleted later.
        sb2.append(" FOR EACH ROW BEGIN SELECT CASE WHEN ");
        sb2.append(" ((SELECT product_id FROM product");
        sb2.append(" WHERE product_id =");
        sb2.append(" new.").append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName);
        sb2.append(") IS NULL)");
        sb2.append("THEN RAISE (ABORT, 'Foreign Key Violation') END; END;");

        db.execSQL(sb2.toString());
    }

    /**
     * Called from the switch and from upgradeTableFavoritesRemoveForeignKey; the column check
     * makes a second call a no-op.
     */
    private static void upgradeTableFavoriteAddColumnSummary(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "favorite");
        if (!columns.contains(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName)) {
            String sql = "ALTER TABLE favorite ADD COLUMN "
                    + FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName + " TEXT;";
            db.execSQL(sql);
        }
    }

    /**
     * Same check-then-ALTER pattern; existing favorites get NULL in the order column.
     */
    private static void upgradeTableFavoritesAddColumnOrder(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "favorite");
        if (!columns.contains(FavoriteColumn.FAVORITE_ORDER.columnName)) {
            String sql = "ALTER TABLE favorite ADD COLUMN "
                    + FavoriteColumn.FAVORITE_ORDER.columnName + " INTEGER;";
            db.execSQL(sql);
        }
    }

    /**
     * The column check makes this a no-op on a second call, and only rows still holding NULL are
     * updated.
     */
    private static void upgradeTableFavoritesAddBackendKey(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "favorite");
        if (!columns.contains(FavoriteColumn.BACKEND_KEY.columnName)) {
            String sqlStatement = "ALTER TABLE favorite ADD COLUMN "
                    + FavoriteColumn.BACKEND_KEY.columnName + " TEXT;";
            db.execSQL(sqlStatement);

            ContentValues values = new ContentValues();
            // Every existing favorite is assigned to whatever backend BackendManager reports as
            // current while the upgrade runs.
            values.put(FavoriteColumn.BACKEND_KEY.columnName, BackendManager.getInstance().getBackendKey());
            db.update("favorite", values, FavoriteColumn.BACKEND_KEY.columnName + " ISNULL", null);
        }
    }

    /**
     * Rebuilds the favorite table through a rename and copy; the rebuilt table has the current
     * columns and again carries the insert trigger from createTableFavorite.
     */
    private static void upgradeTableFavoritesRemoveForeignKeyConstraints(SQLiteDatabase db) {
        //remove trigger
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_favorite_favorite_product_id");

        // keep the old table while the favorite table is recreated
        db.execSQL("ALTER TABLE favorite RENAME TO favorite_old");
        createTableFavorite(db);

        // copy the favorites whose product still exists, then drop the old table
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("INSERT INTO ").append("favorite").append(" ( ");
        stringBuilder.append(FavoriteColumn.FAVORITE_ID.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.BACKEND_KEY.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.FAVORITE_ORDER.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.FAVORITE_NAME.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName).append(") ");

        stringBuilder.append("SELECT ");
        stringBuilder.append(FavoriteColumn.FAVORITE_ID.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.BACKEND_KEY.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.FAVORITE_ORDER.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.FAVORITE_NAME.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName).append(", ");
        stringBuilder.append(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName).append(" ");
        stringBuilder.append("FROM ").append("favorite").append("_old");
        // Only favorites whose product still exists are copied, so the insert trigger on the new
        // table never aborts this INSERT ... SELECT; the others are lost when favorite_old is
        // dropped.
        stringBuilder.append(" WHERE ").append(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName).append(" IN (SELECT product_id FROM product)");
        db.execSQL(stringBuilder.toString());

        db.execSQL("DROP TABLE favorite_old");
    }

    private static void upgradeTableFavoritesRemoveForeignKey(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "favorite");
        boolean hasForeignKey = false;
        // Each row of foreign_key_list describes one column mapping of a declared key, with the
        // parent table, the child column in "from" and the parent column in "to".
        Cursor fk = db.rawQuery("PRAGMA foreign_key_list(favorite);", null);
        while (fk.moveToNext()) {
            String table = fk.getString(fk.getColumnIndex("table"));
            String from = fk.getString(fk.getColumnIndex("from"));
            String to = fk.getString(fk.getColumnIndex("to"));

            if ("product".equals(table)
                    && "favorite_product_id".equals(from)
                    && "product_id".equals(to)) {
                hasForeignKey = true;
            }
        }
        fk.close();

        if (hasForeignKey) {

            // bring the old table up to all columns that are copied below
            if (!columns.contains(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName)) {
                upgradeTableFavoriteAddColumnSummary(db);
            }
            if (!columns.contains(FavoriteColumn.FAVORITE_ORDER.columnName)) {
                upgradeTableFavoritesAddColumnOrder(db);
            }
            if (!columns.contains(FavoriteColumn.BACKEND_KEY.columnName)) {
                upgradeTableFavoritesAddBackendKey(db);
            }

            // create a favorites table without any FK
            db.execSQL("ALTER TABLE favorite RENAME TO favorite_temp");
            // remove foreign key trigger (belongs to old table)
            db.execSQL("DROP TRIGGER IF EXISTS fk_insert_favorite_favorite_product_id");
            createTableFavorite(db);

            // copy favorites from old table and drop temp table
            String sql = "INSERT INTO favorite ("
                    + FavoriteColumn.FAVORITE_ID + ", " + FavoriteColumn.BACKEND_KEY + ", " + FavoriteColumn.FAVORITE_ORDER + ", "
                    + FavoriteColumn.FAVORITE_NAME + ", " + FavoriteColumn.FAVORITE_PRODUCT_ID + ", "
                    + FavoriteColumn.FAVORITE_FIELD_VALUES + ", " + FavoriteColumn.FAVORITE_FIELD_SUMMARY + ") "
                    + "SELECT " + FavoriteColumn.FAVORITE_ID + ", " + FavoriteColumn.BACKEND_KEY + ", "
                    + FavoriteColumn.FAVORITE_ORDER + ", " + FavoriteColumn.FAVORITE_NAME + ", " + FavoriteColumn.FAVORITE_PRODUCT_ID
                    + ", " + FavoriteColumn.FAVORITE_FIELD_VALUES + ", " + FavoriteColumn.FAVORITE_FIELD_SUMMARY
                    + " FROM favorite_temp";
            db.execSQL(sql);
            db.execSQL("DROP TABLE favorite_temp");
        }
    }

    /**
     * Each column is checked and added on its own, so a table that already has one of them gets
     * only the other; existing favorites keep NULL in both.
     */
    private static void upgradeTableFavoritesAddProductRefAndPath(SQLiteDatabase db) {

        List<String> columns = getTableColumns(db, "favorite");
        // update version 26
        if (!columns.contains(FavoriteColumn.PRODUCT_REF.columnName)) {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE favorite");
            sb.append(" ADD COLUMN ");
            sb.append(FavoriteColumn.PRODUCT_REF.columnName);
            sb.append(" TEXT;");
            db.execSQL(sb.toString());
        }

        if (!columns.contains(FavoriteColumn.PRODUCT_PATH.columnName)) {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE favorite");
            sb.append(" ADD COLUMN ");
            sb.append(FavoriteColumn.PRODUCT_PATH.columnName);
            sb.append(" TEXT;");
            db.execSQL(sb.toString());
        }
    }

    /**
     * The AFTER DELETE trigger removes a category once its last relation row is gone; it is the
     * last link in the chain started by the product delete trigger.
     */
    private static void createTableCategoryProductRelation(SQLiteDatabase db) {
        // relation table between categories and products
        db.execSQL("CREATE TABLE "
                + "category_product_relation( "
                + "category_product_relation_id INTEGER PRIMARY KEY, "
                + "product INTEGER NOT NULL, "
                + "category INTEGER NOT NULL, "
                + "level INTEGER, "
                + " FOREIGN KEY(product)"
                + " REFERENCES product(product_id), "
                + " FOREIGN KEY(category)"
                + " REFERENCES category(category_id));");

        // check fk product
        db.execSQL("CREATE TRIGGER "
                + "fk_insert_category_product_relation_product "
                + "BEFORE INSERT ON category_product_relation "
                + "FOR EACH ROW BEGIN SELECT CASE WHEN "
                + "((SELECT product_id FROM "
                + "product WHERE "
                + "product_id = new."
                + "product) IS NULL)"
                + "THEN RAISE (ABORT, 'Foreign Key Violation') END; END;");

        // check fk category
        db.execSQL("CREATE TRIGGER "
                + "fk_insert_category_product_relation_category "
                + "BEFORE INSERT ON category_product_relation "
                + "FOR EACH ROW BEGIN SELECT CASE WHEN "
                + "((SELECT category_id FROM "
                + "category WHERE "
                + "category_id = new."
                + "category) IS NULL)"
                + "THEN RAISE (ABORT, 'Foreign Key Violation') END; END;");

        // delete category without relations
        db.execSQL("CREATE TRIGGER "
                + "fk_delete_category "
                + "AFTER DELETE ON category_product_relation "
                + "FOR EACH ROW WHEN "
                + "((SELECT category FROM "
                + "category_product_relation WHERE "
                + "category "
                + "= OLD.category) IS NULL) "
                + "BEGIN DELETE FROM category WHERE "
                + "category_id = OLD."
                + "category; "
                + "END;");
    }

    /**
     * The composite key (purchase id, backend key) references the UNIQUE pair on ticket, so
     * updating or deleting a ticket row cascades to its meta row while enforcement is on.
     */
    private static void createTableTicketMeta(final SQLiteDatabase db) {
        String prefix = "CREATE TABLE ticket_meta( ";

        String columns = TicketMetaColumn.META_ID.columnName + " TEXT PRIMARY KEY,"
                + TicketMetaColumn.PURCHASE_ID.columnName + " TEXT NOT NULL, "
                + TicketMetaColumn.BACKEND_KEY.columnName + " TEXT NOT NULL, "
                + TicketMetaColumn.TITLE.columnName + " TEXT, "
                + TicketMetaColumn.DESCRIPTION.columnName + " TEXT, "
                + TicketMetaColumn.ANONYMOUS.columnName + " INTEGER, "
                + TicketMetaColumn.CUSTOMER_CODE.columnName + " TEXT, "
                + TicketMetaColumn.VU_NAME.columnName + " TEXT, "
                + TicketMetaColumn.VU_ROLE.columnName + " TEXT, "
                + TicketMetaColumn.VALIDITY_BEGIN.columnName + " INTEGER, "
                + TicketMetaColumn.VALIDITY_END.columnName + " INTEGER, "
                + TicketMetaColumn.DISPLAY_VALID_END.columnName + " INTEGER, "
                + TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName + " INTEGER, "
                + TicketMetaColumn.VALID_DATETIME_STRING.columnName + " TEXT, "
                + TicketMetaColumn.HAS_TEMPLATE.columnName + " INTEGER, "
                + TicketMetaColumn.PURCHASE_DATETIME.columnName + " INTEGER,"
                + TicketMetaColumn.DISTRIBUTION_METHOD.columnName + " TEXT, "
                + TicketMetaColumn.PARAMETERS.columnName + " TEXT, "
                + TicketMetaColumn.MASTER_TYPE.columnName + " TEXT, "
                + TicketMetaColumn.PRICE.columnName + " TEXT,"
                + TicketMetaColumn.VAT.columnName + " TEXT,"
                + TicketMetaColumn.CURRENCY.columnName + " TEXT,"
                + "FOREIGN KEY (" + TicketMetaColumn.PURCHASE_ID.columnName + ", "
                + TicketMetaColumn.BACKEND_KEY.columnName + ") REFERENCES "
                + "ticket(" + TicketColumn.PURCHASE_ID.columnName + ", "
                + TicketColumn.BACKEND_KEY.columnName + ") " + "ON UPDATE CASCADE ON DELETE CASCADE"
                + ");";

        final String createTableTicketMeta = prefix + columns;

        db.execSQL(createTableTicketMeta);
    }

    /**
     * Column names come from TicketMetaColumn because at these versions the ticket table held the
     * meta fields that addTicketSignature later reads from ticket_old. Neither ALTER checks for an
     * existing column.
     */
    private static void upgradeTableTicketAddAztecContentAndParameters(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE ticket"
                + " ADD COLUMN " + TicketMetaColumn.AZTEC_CONTENT.columnName + " TEXT;");
        db.execSQL("ALTER TABLE ticket"
                + " ADD COLUMN " + TicketMetaColumn.PARAMETERS.columnName + " TEXT;");
    }

    private static void upgradeTableTicketAddDisplayAndTemplateEnd(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append("ticket");
        sb.append(" ADD COLUMN ");

        // add new columns to ticket table
        db.execSQL("" + sb + TicketMetaColumn.DISPLAY_VALID_END.columnName + " INTEGER;");
        // This column is declared TEXT here but INTEGER in ticket_meta; addTicketSignature reads
        // it with getLong when moving it over.
        db.execSQL("" + sb + TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName + " TEXT;");
    }

    /**
     * Each of the three columns is checked separately before being added; existing rows get NULL,
     * which addTicketSignature later replaces with the current backend key.
     */
    private static void upgradeTableTicketsAddBackendKeyAnonymousCustomerCode(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticket");

        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append("ticket");
        sb.append(" ADD COLUMN ");

        String newColumn = TicketMetaColumn.BACKEND_KEY.columnName + " TEXT;";
        if (!columns.contains(TicketMetaColumn.BACKEND_KEY.columnName)) {
            db.execSQL("" + sb + newColumn);
        }

        newColumn = TicketMetaColumn.ANONYMOUS.columnName + " INTEGER;";
        if (!columns.contains(TicketMetaColumn.ANONYMOUS.columnName)) {
            db.execSQL("" + sb + newColumn);
        }

        newColumn = TicketMetaColumn.CUSTOMER_CODE.columnName + " TEXT;";
        if (!columns.contains(TicketMetaColumn.CUSTOMER_CODE.columnName)) {
            db.execSQL("" + sb + newColumn);
        }
    }

    /**
     * Deprecated method which creates the ticket template table.
     */
    @Deprecated
    private static void createTableTicketTemplate(final SQLiteDatabase db) {
        // Only addTicketSignature (case 14) creates this table; onCreate never does, and case 20
        // moves its content into ticket.template and drops it.
        String prefix = "CREATE TABLE ticket_template( ";

        String columns = TicketTemplateColumn.TICKET_TEMPLATE_ID.columnName + " TEXT PRIMARY KEY, "
                + TicketTemplateColumn.PURCHASE_ID.columnName + " TEXT NOT NULL, "
                + TicketTemplateColumn.BACKEND_KEY.columnName + " TEXT, "
                + TicketTemplateColumn.HEADER.columnName + " TEXT, "
                + TicketTemplateColumn.IMAGES.columnName + " TEXT, "
                + TicketTemplateColumn.STYLES.columnName + " TEXT, "
                + TicketTemplateColumn.PAGES.columnName + " TEXT, "
                + "FOREIGN KEY (" + TicketTemplateColumn.PURCHASE_ID.columnName + ", "
                + TicketTemplateColumn.BACKEND_KEY.columnName + ") REFERENCES "
                + "ticket(" + TicketColumn.PURCHASE_ID.columnName + ", "
                + TicketColumn.BACKEND_KEY.columnName + ") "
                + "ON UPDATE CASCADE ON DELETE CASCADE"
                + ");";

        String createTableTicketTemplate = prefix + columns;

        db.execSQL(createTableTicketTemplate);
    }

    /**
     * Method deletes TicketTemplate table and updates ticket table with model template implementation.
     */
    private static void deleteTableTicketTemplate(final SQLiteDatabase db) {
        // update ticket table with new ticket template
        Cursor ticketTemplateCursor = db.query("ticket_template", null, null, null, null, null, null);
        // serializeNulls writes null fields of TicketInfo as JSON null instead of leaving them
        // out.
        GsonBuilder builder = new GsonBuilder().serializeNulls();
        Gson gson = builder.create();
        while (ticketTemplateCursor.moveToNext()) {
            TicketInfo ticketInfo = TicketTemplateDao.fromCursor(ticketTemplateCursor);
            ContentValues values = new ContentValues();
            values.put(TicketColumn.TEMPLATE.columnName, gson.toJson(ticketInfo));
            // The row is matched by purchase id and backend key; a template without a matching
            // ticket row updates nothing, and tickets without a template keep their template
            // column as it was.
            db.update("ticket", values, TicketColumn.PURCHASE_ID.columnName
                            + " = ? AND " + TicketColumn.BACKEND_KEY.columnName + " = ?",
                    new String[] {ticketInfo.getPurchaseId(), ticketInfo.getBackendKey()});
        }
        ticketTemplateCursor.close();
        // Dropped only after every row was copied; the cursor was closed first.
        db.execSQL("DROP TABLE IF EXISTS ticket_template");
    }

    /**
     * Method copies the TicketMeta table into the ticket table.
     */
    private static void copyTableTicketMetaToTicket(final SQLiteDatabase db) {
        // update ticket table with the ticket meta as json
        Cursor metaCursor = db.query("ticket_meta", null, null, null, null, null, null);
        GsonBuilder builder = new GsonBuilder().serializeNulls();
        // DateSerializer controls how the Date fields of the meta object appear in the JSON
        // written to ticket.meta.
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        Gson gson = builder.create();
        while (metaCursor.moveToNext()) {
            BaseTicketMeta meta = TicketMetaDao.fromCursor(metaCursor);
            ContentValues values = new ContentValues();
            values.put(TicketColumn.META.columnName, gson.toJson(meta));
            // Matched by purchase id and backend key, as for templates; ticket_meta is not
            // dropped, so its rows stay beside the JSON copy.
            db.update("ticket", values, TicketColumn.PURCHASE_ID.columnName
                            + " = ? AND " + TicketColumn.BACKEND_KEY.columnName + " = ?",
                    new String[] {meta.getPurchaseId(), meta.getBackendKey()});
        }
        metaCursor.close();
    }

    private static void createTableHtaccessStorage(final SQLiteDatabase db) {
        String prefix = "CREATE TABLE htaccess_storage( "
                + CredentialRepository.ID_COLUMN + " INTEGER PRIMARY KEY, ";

        // Columns come from CredentialRepository's enum; no unique constraint is declared, so the
        // schema accepts several rows for the same host and realm.
        String columns = CredentialRepository.CredentialColumn.PROTOCOL.columnName + " TEXT, "
                + CredentialRepository.CredentialColumn.PORT.columnName + " INTEGER, "
                + CredentialRepository.CredentialColumn.HOST.columnName + " TEXT, "
                + CredentialRepository.CredentialColumn.REALM.columnName + " TEXT, "
                + CredentialRepository.CredentialColumn.USERNAME.columnName + " TEXT, "
                + CredentialRepository.CredentialColumn.PASSWORD.columnName + " TEXT );";

        final String createTableHtAccessStorage = prefix + columns;

        db.execSQL(createTableHtAccessStorage);
    }

    private static void createTableLogMessages(final SQLiteDatabase db) {
        String prefix = "CREATE TABLE log_messages( "
                + DatabaseLogger.ID_COLUMN + " INTEGER PRIMARY KEY, ";

        // The backend key, error count and retry date columns are part of the create statement, so
        // files that got this table at case 8 need nothing from the two log upgrade steps.
        String columns = DatabaseLogger.LogColumn.BACKEND_KEY.columnName + " TEXT, "
                + DatabaseLogger.LogColumn.MESSAGE_CODE.columnName + " TEXT, "
                + DatabaseLogger.LogColumn.MESSAGE.columnName + " TEXT, "
                + DatabaseLogger.LogColumn.DATE.columnName + " TEXT, "
                + DatabaseLogger.LogColumn.PARAMS.columnName + " TEXT, "
                + DatabaseLogger.LogColumn.ERRORCOUNT.columnName + " INTEGER, "
                + DatabaseLogger.LogColumn.RETRYDATE.columnName + " INTEGER );";

        final String createTableLogMessages = prefix + columns;

        db.execSQL(createTableLogMessages);
    }

    private static void upgradeTableLogMessagesAddErrorcountAndRetryDate(SQLiteDatabase db) {

        List<String> columns = getTableColumns(db, "log_messages");

        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append("log_messages");
        sb.append(" ADD COLUMN ");

        String newColumn = DatabaseLogger.LogColumn.ERRORCOUNT.columnName + " INTEGER;";
        if (!columns.contains(DatabaseLogger.LogColumn.ERRORCOUNT.columnName)) {
            db.execSQL("" + sb + newColumn);
        }

        newColumn = DatabaseLogger.LogColumn.RETRYDATE.columnName + " INTEGER;";
        if (!columns.contains(DatabaseLogger.LogColumn.RETRYDATE.columnName)) {
            db.execSQL("" + sb + newColumn);
        }
    }

    private static void upgradeTableLogMessagesAddBackendKey(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "log_messages");

        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append("log_messages");
        sb.append(" ADD COLUMN ");

        String newColumn = DatabaseLogger.LogColumn.BACKEND_KEY.columnName + " TEXT;";
        if (!columns.contains(DatabaseLogger.LogColumn.BACKEND_KEY.columnName)) {
            db.execSQL("" + sb + newColumn);
        }

        // The update runs whether or not the column was just added, so every message still holding
        // NULL is assigned the current backend key.
        ContentValues values = new ContentValues();
        values.put(DatabaseLogger.LogColumn.BACKEND_KEY.columnName, BackendManager.getInstance().getBackendKey());
        db.update("log_messages", values, DatabaseLogger.LogColumn.BACKEND_KEY.columnName + " ISNULL", null);
    }

    /**
     * Unconditional rebuild: the SELECT does not read a backend column, so it works whether or not
     * the old table had one, and every copied row gets the current backend key through the bound
     * argument.
     */
    private static void upgradeTableResourceAddBackendColumn(final SQLiteDatabase db) {
        db.execSQL("ALTER TABLE resource RENAME TO resource_temp");
        createTableResource(db);
        // The ? is bound by execSQL's argument array. If two old rows share an identifier, they
        // collide on the UNIQUE pair once both carry the same backend.
        db.execSQL("INSERT INTO resource (backend, identifier, hash, mimetype, size, url) SELECT ?, identifier, hash, mimetype, size, url FROM resource_temp", new String[] {BackendManager.getInstance().getBackendKey()});
        db.execSQL("DROP TABLE resource_temp");
    }

    private static void createTableResource(final SQLiteDatabase db) {
        // The UNIQUE pair allows one row per identifier and backend; the same identifier may
        // appear once for each backend.
        String createTableResource = "CREATE TABLE resource (backend TEXT, identifier TEXT, hash TEXT, mimetype TEXT, size INTEGER, url TEXT, UNIQUE (backend, identifier))";

        db.execSQL(createTableResource);
    }

    private static void createTableResourceHash(final SQLiteDatabase db) {
        // The backend is the primary key, so the table holds at most one hash per backend.
        String createTableResourceHash = "CREATE TABLE resource_hash (backend TEXT PRIMARY KEY, hash TEXT)";

        db.execSQL(createTableResourceHash);
    }

    private static void createTableTicket(final SQLiteDatabase db) {
        String prefix = "CREATE TABLE ticket( ";

        // TICKET_ID is the primary key, while the UNIQUE pair of purchase id and backend key is
        // the parent key that ticket_meta's composite foreign key needs.
        String columns = TicketColumn.TICKET_ID.columnName + " TEXT PRIMARY KEY, "
                + TicketColumn.PURCHASE_ID.columnName + " TEXT NOT NULL, "
                + TicketColumn.BACKEND_KEY.columnName + " TEXT NOT NULL, "
                + TicketColumn.META.columnName + " TEXT, "
                + TicketColumn.META_SIGNATURE.columnName + " TEXT, "
                + TicketColumn.TEMPLATE.columnName + " TEXT, "
                + TicketColumn.TEMPLATE_SIGNATURE.columnName + " TEXT, "
                + TicketColumn.CERTIFICATE.columnName + " TEXT, "
                + TicketColumn.AZTEC_CONTENT.columnName + " TEXT, "
                + "UNIQUE (" + TicketColumn.PURCHASE_ID.columnName + ", "
                + TicketColumn.BACKEND_KEY.columnName + ")"
                + ");";

        final String createTableTicket = prefix + columns;

        db.execSQL(createTableTicket);
    }

    /**
     * Moves data in three passes: ticket rows, then meta rows from the same old table, then
     * templates. Meta rows follow their ticket rows so the composite foreign key finds its parent,
     * and templates come last because they look up their backend key in ticket_meta.
     */
    private static void addTicketSignature(final SQLiteDatabase db) {
        // These triggers belong to the old ticket tables and would follow them through the rename;
        // dropping them first leaves the renamed tables free of old triggers.
        db.execSQL("DROP TRIGGER IF EXISTS fk_delete_ticket_template_by_purchase_id");
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_ticket_ticket");
        db.execSQL("DROP TRIGGER IF EXISTS fk_update_delete_ticket");
        db.execSQL("DROP TRIGGER IF EXISTS fk_update_insert_ticket");

        // Both old tables are renamed rather than dropped so their rows can be read while the new
        // tables are filled.
        db.execSQL("ALTER TABLE ticket RENAME TO ticket_old");
        db.execSQL("ALTER TABLE ticket_template RENAME TO ticket_template_old");
        createTableTicket(db);
        createTableTicketMeta(db);
        createTableTicketTemplate(db);

        ContentValues values = new ContentValues();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(TicketMetaColumn.PURCHASE_ID.columnName).append(", ");
        sb.append(TicketMetaColumn.BACKEND_KEY.columnName).append(", ");
        sb.append(TicketMetaColumn.AZTEC_CONTENT.columnName).append(" ");
        sb.append("FROM ticket_old");

        // First pass: one new ticket row per old row, holding only the identifying columns and the
        // Aztec content; meta and template columns stay NULL.
        Cursor ticketCursor = db.rawQuery(sb.toString(), null);
        while (ticketCursor.moveToNext()) {
            values.clear();

            String purchaseId = ticketCursor.getString(ticketCursor.getColumnIndex(TicketMetaColumn.PURCHASE_ID.columnName));
            values.put(TicketColumn.PURCHASE_ID.columnName, purchaseId);

            String backendKey = ticketCursor.getString(ticketCursor.getColumnIndex(TicketMetaColumn.BACKEND_KEY.columnName));
            // Old rows from before the backend key column hold NULL here; they are assigned to the
            // backend BackendManager reports as current.
            if (backendKey == null) {
                backendKey = BackendManager.getInstance().getBackendKey();
            }
            values.put(TicketColumn.BACKEND_KEY.columnName, backendKey);

            // Example: purchase id P1 with backend key B gives the ticket id P1_B; ticket_meta and
            // ticket_template build their ids the same way.
            String ticketId = purchaseId + "_" + backendKey;
            values.put(TicketColumn.TICKET_ID.columnName, ticketId);

            String aztecContent = ticketCursor.getString(ticketCursor.getColumnIndex(TicketMetaColumn.AZTEC_CONTENT.columnName));
            values.put(TicketColumn.AZTEC_CONTENT.columnName, aztecContent);

            // insert returns -1 instead of throwing when a row breaks a constraint, so a second
            // old row with the same purchase id and backend key is not inserted.
            db.insert("ticket", null, values);
        }
        ticketCursor.close();

        sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(TicketMetaColumn.PURCHASE_ID.columnName).append(", ");
        sb.append(TicketMetaColumn.BACKEND_KEY.columnName).append(", ");
        sb.append(TicketMetaColumn.TITLE.columnName).append(", ");
        sb.append(TicketMetaColumn.DESCRIPTION.columnName).append(", ");
        sb.append(TicketMetaColumn.ANONYMOUS.columnName).append(", ");
        sb.append(TicketMetaColumn.CUSTOMER_CODE.columnName).append(", ");
        sb.append(TicketMetaColumn.VU_NAME.columnName).append(", ");
        sb.append(TicketMetaColumn.VU_ROLE.columnName).append(", ");
        sb.append(TicketMetaColumn.VALIDITY_BEGIN.columnName).append(", ");
        sb.append(TicketMetaColumn.VALIDITY_END.columnName).append(", ");
        sb.append(TicketMetaColumn.DISPLAY_VALID_END.columnName).append(", ");
        sb.append(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName).append(", ");
        sb.append(TicketMetaColumn.VALID_DATETIME_STRING.columnName).append(", ");
        sb.append(TicketMetaColumn.HAS_TEMPLATE.columnName).append(", ");
        sb.append(TicketMetaColumn.PURCHASE_DATETIME.columnName).append(", ");
        sb.append(TicketMetaColumn.DISTRIBUTION_METHOD.columnName).append(", ");
        sb.append(TicketMetaColumn.PARAMETERS.columnName).append(" ");
        sb.append("FROM ticket_old");

        // Second pass over the same old rows, copying the meta fields; the backend key falls back
        // to the current backend exactly as in the first pass, so each meta row matches its ticket
        // row.
        Cursor ticketMetaCursor = db.rawQuery(sb.toString(), null);
        while (ticketMetaCursor.moveToNext()) {
            values.clear();

            String purchaseId = ticketMetaCursor.getString(ticketMetaCursor.getColumnIndex(TicketMetaColumn.PURCHASE_ID.columnName));
            values.put(TicketMetaColumn.PURCHASE_ID.columnName, purchaseId);

            String backendKey = ticketMetaCursor.getString(ticketMetaCursor.getColumnIndex(TicketMetaColumn.BACKEND_KEY.columnName));
            if (backendKey == null) {
                backendKey = BackendManager.getInstance().getBackendKey();
            }
            values.put(TicketMetaColumn.BACKEND_KEY.columnName, backendKey);

            String metaId = purchaseId + "_" + backendKey;
            values.put(TicketMetaColumn.META_ID.columnName, metaId);

            String title = ticketMetaCursor.getString(ticketMetaCursor.getColumnIndex(TicketMetaColumn.TITLE.columnName));
            values.put(TicketMetaColumn.TITLE.columnName, title);

            String description = ticketMetaCursor.getString(ticketMetaCursor.getColumnIndex(TicketMetaColumn.DESCRIPTION.columnName));
            values.put(TicketMetaColumn.DESCRIPTION.columnName, description);

            int anonymous = ticketMetaCursor.getInt(ticketMetaCursor.getColumnIndex(TicketMetaColumn.ANONYMOUS.columnName));
            values.put(TicketMetaColumn.ANONYMOUS.columnName, anonymous);

            String customerCode = ticketMetaCursor.getString(ticketMetaCursor.getColumnIndex(TicketMetaColumn.CUSTOMER_CODE.columnName));
            values.put(TicketMetaColumn.CUSTOMER_CODE.columnName, customerCode);

            String vuName = ticketMetaCursor.getString(ticketMetaCursor.getColumnIndex(TicketMetaColumn.VU_NAME.columnName));
            values.put(TicketMetaColumn.VU_NAME.columnName, vuName);

            String vuRole = ticketMetaCursor.getString(ticketMetaCursor.getColumnIndex(TicketMetaColumn.VU_ROLE.columnName));
            values.put(TicketMetaColumn.VU_ROLE.columnName, vuRole);

            long validityBegin = ticketMetaCursor.getLong(ticketMetaCursor.getColumnIndex(TicketMetaColumn.VALIDITY_BEGIN.columnName));
            values.put(TicketMetaColumn.VALIDITY_BEGIN.columnName, validityBegin);

            long validityEnd = ticketMetaCursor.getLong(ticketMetaCursor.getColumnIndex(TicketMetaColumn.VALIDITY_END.columnName));
            values.put(TicketMetaColumn.VALIDITY_END.columnName, validityEnd);

            // The two display end values are copied only when set, so NULL stays NULL in
            // ticket_meta instead of being read as a number.
            if (!ticketMetaCursor.isNull(ticketMetaCursor.getColumnIndex(TicketMetaColumn.DISPLAY_VALID_END.columnName))) {
                long displayValidEnd = ticketMetaCursor.getLong(ticketMetaCursor.getColumnIndex(TicketMetaColumn.DISPLAY_VALID_END.columnName));
                values.put(TicketMetaColumn.DISPLAY_VALID_END.columnName, displayValidEnd);
            }

            if (!ticketMetaCursor.isNull(ticketMetaCursor.getColumnIndex(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName))) {
                long displayTicketTemplateEnd = ticketMetaCursor.getLong(ticketMetaCursor.getColumnIndex(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName));
                values.put(TicketMetaColumn.DISPLAY_TICKET_TEMPLATE_END.columnName, displayTicketTemplateEnd);
            }

            String validDateString = ticketMetaCursor.getString(ticketMetaCursor.getColumnIndex(TicketMetaColumn.VALID_DATETIME_STRING.columnName));
            values.put(TicketMetaColumn.VALID_DATETIME_STRING.columnName, validDateString);

            String distributionMethod = ticketMetaCursor.getString(ticketMetaCursor.getColumnIndex(TicketMetaColumn.DISTRIBUTION_METHOD.columnName));
            values.put(TicketMetaColumn.DISTRIBUTION_METHOD.columnName, distributionMethod);

            long purchaseDateTime = ticketMetaCursor.getLong(ticketMetaCursor.getColumnIndex(TicketMetaColumn.PURCHASE_DATETIME.columnName));
            values.put(TicketMetaColumn.PURCHASE_DATETIME.columnName, purchaseDateTime);

            int hasTemplate = ticketMetaCursor.getInt(ticketMetaCursor.getColumnIndex(TicketMetaColumn.HAS_TEMPLATE.columnName));
            values.put(TicketMetaColumn.HAS_TEMPLATE.columnName, hasTemplate);

            String parameters = ticketMetaCursor.getString(ticketMetaCursor.getColumnIndex(TicketMetaColumn.PARAMETERS.columnName));
            values.put(TicketMetaColumn.PARAMETERS.columnName, parameters);

            db.insert("ticket_meta", null, values);
        }
        ticketMetaCursor.close();

        sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append(TicketTemplateColumn.TICKET.columnName).append(", ");
        sb.append(TicketTemplateColumn.HEADER.columnName).append(", ");
        sb.append(TicketTemplateColumn.IMAGES.columnName).append(", ");
        sb.append(TicketTemplateColumn.STYLES.columnName).append(", ");
        sb.append(TicketTemplateColumn.PAGES.columnName).append(" ");
        sb.append("FROM ticket_template_old");

        // Third pass: the old template table keyed templates by purchase id alone, in its TICKET
        // column, so the backend key must come from the meta row written in pass two.
        Cursor ticketTemplateCursor = db.rawQuery(sb.toString(), null);

        while (ticketTemplateCursor.moveToNext()) {
            values.clear();

            String purchaseId = ticketTemplateCursor.getString(ticketTemplateCursor.getColumnIndex(TicketTemplateColumn.TICKET.columnName));
            values.put(TicketTemplateColumn.PURCHASE_ID.columnName, purchaseId);

            // the backend key comes from the migrated meta entry
            sb = new StringBuilder();
            sb.append("SELECT ");
            sb.append(TicketMetaColumn.BACKEND_KEY.columnName).append(" ");
            sb.append("FROM ticket_meta ");
            sb.append("WHERE ");
            sb.append(TicketMetaColumn.PURCHASE_ID.columnName).append(" = ?");
            String[] selectionArgs = new String[] {purchaseId};

            // The first meta row returned for the purchase id supplies the key; if several
            // backends share a purchase id, that row decides.
            Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
            cursor.moveToFirst();
            String backendKey = cursor.getString(cursor.getColumnIndex(TicketMetaColumn.BACKEND_KEY.columnName));
            cursor.close();
            values.put(TicketTemplateColumn.BACKEND_KEY.columnName, backendKey);

            // Same id scheme as for tickets and meta rows, e.g. P1_B.
            String ticketTemplateId = purchaseId + "_" + backendKey;
            values.put(TicketTemplateColumn.TICKET_TEMPLATE_ID.columnName, ticketTemplateId);

            String header = ticketTemplateCursor.getString(ticketTemplateCursor.getColumnIndex(TicketTemplateColumn.HEADER.columnName));
            values.put(TicketTemplateColumn.HEADER.columnName, header);

            String styles = ticketTemplateCursor.getString(ticketTemplateCursor.getColumnIndex(TicketTemplateColumn.STYLES.columnName));
            values.put(TicketTemplateColumn.STYLES.columnName, styles);

            String images = ticketTemplateCursor.getString(ticketTemplateCursor.getColumnIndex(TicketTemplateColumn.IMAGES.columnName));
            values.put(TicketTemplateColumn.IMAGES.columnName, images);

            String pages = ticketTemplateCursor.getString(ticketTemplateCursor.getColumnIndex(TicketTemplateColumn.PAGES.columnName));
            values.put(TicketTemplateColumn.PAGES.columnName, pages);

            db.insert("ticket_template", null, values);
        }
        ticketTemplateCursor.close();

        // Both old tables are dropped only after all three passes have read from them.
        db.execSQL("DROP TABLE ticket_template_old");
        db.execSQL("DROP TABLE ticket_old");
    }

    private static void createTableLocation(final SQLiteDatabase db) {
        // The backend column is part of the create statement, so files that got this table at case
        // 13 skip the backend step at case 31.
        String location = "CREATE TABLE location (id TEXT PRIMARY KEY, type INTEGER, name TEXT, region TEXT, complete_name TEXT, lat REAL, lon REAL, time INTEGER, backend TEXT);";

        db.execSQL(location);
    }

    private static void createTableInvocation(final SQLiteDatabase db) {
        String invocation = "CREATE TABLE invocation (_ID INTEGER PRIMARY KEY, time INTEGER, type INTEGER, kind INTEGER, method TEXT, args TEXT, result TEXT, exception TEXT)";

        db.execSQL(invocation);
    }

    private static void createTableTicketUser(final SQLiteDatabase db) {
        // AUTOINCREMENT makes SQLite keep the sqlite_sequence table that getTableNames excludes
        // from dropping.
        String ticketUser = "CREATE TABLE ticketuser (_ID INTEGER PRIMARY KEY AUTOINCREMENT, backend_key TEXT, first_name TEXT, last_name TEXT, birthday INTEGER, icon BLOB, data TEXT)";

        db.execSQL(ticketUser);
    }

    /**
     * ticketuser has had the backend_key column since createTableTicketUser, so this adds it only
     * to tables that lack it; existing users keep NULL there.
     */
    private static void upgradeTableTicketUserAddBackendKey(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticketuser");

        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append("ticketuser");
        sb.append(" ADD COLUMN ");

        String newColumn = "backend_key TEXT;";
        if (!columns.contains("backend_key")) {
            db.execSQL("" + sb + newColumn);
        }
    }

    private static void createTableProductPresets(final SQLiteDatabase db) {
        // Column names come from ProductPresetDao's enum; the identifier is the primary key, so
        // each identifier holds one preset.
        String preset = "CREATE TABLE product_presets (" + ProductPresetDao.PresetColumn.IDENTIFIER.columnName + " TEXT PRIMARY KEY, " + ProductPresetDao.PresetColumn.CART_PRODUCT.columnName + " TEXT)";

        db.execSQL(preset);
    }

    private static void createTableCredit(final SQLiteDatabase db) {
        String credit = "CREATE TABLE credit (_ID INTEGER PRIMARY KEY, backend TEXT, product_id INTEGER, name TEXT, credit_text TEXT, desc TEXT)";

        db.execSQL(credit);
    }

    /**
     * Deleting product rows runs the product delete trigger for each row, which removes the
     * category relations and then the categories left without any.
     */
    private static void upgradeBlocksIntoProductColumn(final SQLiteDatabase db) {
        // clear product table, add block field
        db.delete("product", null, null);
        if (!getTableColumns(db, "product").contains(ProductColumn.BLOCKS.columnName)) {
            db.execSQL("ALTER TABLE product ADD COLUMN " + ProductColumn.BLOCKS.columnName + " TEXT");
        }

        // drop deprecated triggers
        db.execSQL("DROP TRIGGER IF EXISTS fk_delete_layout_block_by_product_id");
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_layout_block_product");
        db.execSQL("DROP TRIGGER IF EXISTS fk_delete_layout_field_by_layout_block_id");
        db.execSQL("DROP TRIGGER IF EXISTS fk_check_product");
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_layout_field_layout_block");
        db.execSQL("DROP TRIGGER IF EXISTS fk_check_layout_block");

        // drop deprecated tables
        db.execSQL("DROP TABLE " + TABLE_NAME_FIELD);
        // Neither layout table drop has IF EXISTS: both tables must still exist when this step
        // runs, or the statement throws and the upgrade stops.
        db.execSQL("DROP TABLE " + TABLE_NAME_BLOCK);

        // special settings
        PrefsHelper.remove(sContext, MobileShopPrefKey.LAST_MANIFEST_SYNC);
    }

    private static void createTableTConnectServers(SQLiteDatabase db) {
        // Columns other than _ID have no declared type. _ID is declared "int" rather than
        // "INTEGER", so it is not an alias for the rowid and gets no automatic value.
        db.execSQL("CREATE TABLE tconnect_server (_ID int PRIMARY KEY, backend, server_id, label, auth_uri, done_uri, request_code_param, request_error_param, request_error_desc_param, logo_ident, UNIQUE (backend, server_id))");
    }

    /**
     * An instance method, unlike most create helpers, but it uses no instance state; the appwidget
     * table is keyed by the widget id and its columns have no declared type.
     */
    private void createTableWidget(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE appwidget (widget_id PRIMARY KEY, width, height, type)");
        db.execSQL("CREATE TABLE widgetitem (_ID INTEGER PRIMARY KEY, position, type, state, title, subtitle, object_id, price, locname, data)");
    }

    private void upgradeTableTicketMetaColumnMastertype(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticket_meta");
        if (!columns.contains(TicketMetaColumn.MASTER_TYPE.columnName)) {
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + TicketMetaColumn.MASTER_TYPE.columnName);
        }
    }

    /**
     * The three columns are added together, so the presence of category_parent stands for all of
     * them.
     */
    private void upgradeTableCategoryCategoryLevel(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "category");
        if (!columns.contains("category_parent")) {
            db.execSQL("ALTER TABLE category ADD COLUMN category_parent");
            db.execSQL("ALTER TABLE category ADD COLUMN category_level");
            db.execSQL("ALTER TABLE category ADD COLUMN category_depth");
        }
    }

    /**
     * Existing relation rows get NULL in level.
     */
    private void upgradeTableCategoryRelationCategoryLevel(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "category_product_relation");
        if (!columns.contains("level")) {
            db.execSQL("ALTER TABLE category_product_relation ADD COLUMN level");
        }
    }

    /**
     * Both error columns are added together, guarded only by the first name.
     */
    private void upgradeTConnectServerErrorParameters(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "tconnect_server");
        if (!columns.contains("request_error_param")) {
            db.execSQL("ALTER TABLE tconnect_server ADD COLUMN request_error_param");
            db.execSQL("ALTER TABLE tconnect_server ADD COLUMN request_error_desc_param");
        }
    }

    /**
     * Currency is added together with the starting price, guarded only by the starting price name;
     * unlike other product steps, rows and the sync key are kept.
     */
    private void upgradeTableProductAddStartingPrice(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");
        if (!columns.contains(ProductColumn.STARTING_PRICE.columnName)) {
            db.execSQL("ALTER TABLE product ADD COLUMN " + ProductColumn.STARTING_PRICE.columnName);
            db.execSQL("ALTER TABLE product ADD COLUMN " + ProductColumn.CURRENCY.columnName);
        }
    }

    /**
     * Only when the column is added are all existing locations assigned the current backend key;
     * files that created the table with this column keep their values.
     */
    private static void upgradeTableLocationAddBackendColumn(final SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "location");
        if (!columns.contains("backend")) {
            db.execSQL("ALTER TABLE location ADD COLUMN backend TEXT;");

            ContentValues values = new ContentValues();
            values.put("backend", BackendManager.getInstance().getBackendKey());
            db.update("location", values, "backend ISNULL", null);
        }
    }

    /**
     * Each of the three columns is checked and added separately, with no declared type; existing
     * meta rows get NULL in any column added.
     */
    private void upgradeTableTicketMetaPriceVatCurrency(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticket_meta");
        if (!columns.contains(TicketMetaColumn.PRICE.columnName)) {
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + TicketMetaColumn.PRICE.columnName);
        }
        if (!columns.contains(TicketMetaColumn.VAT.columnName)) {
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + TicketMetaColumn.VAT.columnName);
        }
        if (!columns.contains(TicketMetaColumn.CURRENCY.columnName)) {
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + TicketMetaColumn.CURRENCY.columnName);
        }
    }
}
