/*
 * Tests the manifest sync service. The static sync helper, also called by other test classes,
 * starts the service for language "de" with forced fetch and a result receiver, runs the intent it
 * started, and expects final code 1. One test checks what a sync stores: products, category paths,
 * presets, credentials per URL and login servers, and it checks that the sync starts the resource
 * service with a hash. The other test first turns the database back into a version 23 layout, runs
 * the upgrade, and then syncs.
 */
package de.rendavia.mticket.services.sync.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.productcache.CategoryRepository;
import de.rendavia.mticket.productcache.ProductDao;
import de.rendavia.mticket.productcache.ProductPresetDao;
import de.rendavia.mticket.repository.auth.CredentialRepository;
import de.rendavia.mticket.services.ServiceRuns;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.tconnect.TConnectServerDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManifestSyncServiceTest {

    private Application app;

    @Before
    public void chooseBackend() throws Exception {
        app = ShopScreens.backend();
    }

    /** Runs a manifest sync as the facade starts it (the static files, nobody logged in). */
    public static void sync(Application app) {
        ServiceRuns.Results results = new ServiceRuns.Results();
        // start's boolean is asserted true here. The first test later calls it with false as the
        // third argument right after a sync and expects false.
        assertTrue(ManifestSyncService.start(app, results, true, "de"));
        ServiceRuns.run(ManifestSyncService.class, ServiceRuns.started(ManifestSyncService.class));
        // last() is the final code the service sent; this helper accepts only 1.
        assertEquals(1, results.last());
    }

    @Test
    public void manifestSyncStoresCatalogueAndSettingsThenStartsTheResources() throws Exception {
        sync(app);

        DatabaseProvider db = DatabaseProvider.getInstance(app);
        assertEquals("MonatsTicket", new ProductDao(app, db).getByProductId(301).getTicketName());
        assertEquals("Tageskarten", new CategoryRepository(app, db).getCategoriesPath(202).get(0).getName());
        assertEquals(201, new ProductPresetDao(app, db).getByIdentifier("tages-ps2").getCartProduct().getProductId());
        // The lookup uses a file URL under /rentero/avv-live/ on the local server, and its first
        // match must carry the username stored by the sync.
        assertEquals("avv-app", new CredentialRepository(app, db)
                .findByUrl(new URL("http://localhost:8780/rentero/avv-live/files/x.png")).get(0).getUsername());
        List<TConnectServer> servers = new TConnectServerDao(app).queryAll(null, true, null);
        assertEquals("T-Connect Login", servers.get(0).getLabel());
        // The sync leaves a started ResourceService intent behind; taking it here also checks that
        // it carries the hash extra.
        assertNotNull(ServiceRuns.started(ResourceService.class).getStringExtra(ResourceService.EXTRA_HASH));

        // a fresh manifest is not fetched again unless forced
        assertFalse(ManifestSyncService.start(app, null, false, "de"));
    }

    @Test
    public void aShopDatabaseOfVersion23WithTheBlocksColumnUpgradesAndStoresTheCatalogue() {
        DatabaseProvider provider = DatabaseProvider.getInstance(app);
        SQLiteDatabase db = provider.getWritableDatabase();
        // as version 23 left it: the product table has blocks, the later tables are not there yet
        for (String table : new String[]{"credit", "product_presets", "tconnect_server", "appwidget", "widgetitem"}) {
            // DROP TABLE without IF EXISTS throws when the table is missing, so each of these five
            // must exist in the current schema.
            db.execSQL("DROP TABLE " + table);
        }
        // Each of the two layout tables has only an id column; they exist when the upgrade runs.
        db.execSQL("CREATE TABLE layout_block (id INTEGER)");
        db.execSQL("CREATE TABLE layout_field (id INTEGER)");

        // onUpgrade is called directly, with 23 as the old version and the database's current
        // version as the new one, without reopening the database.
        provider.onUpgrade(db, 23, db.getVersion());

        // The blocks column must survive the upgrade, and the sync afterwards must still be able
        // to write products into the upgraded tables.
        assertTrue(DatabaseProvider.getTableColumns(db, "product").contains("blocks"));
        sync(app);
        assertEquals("MonatsTicket", new ProductDao(app, provider).getByProductId(301).getTicketName());
    }
}
