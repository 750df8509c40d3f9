/*
 * Runs a manifest sync, which starts the resource service, then runs that service with a result
 * receiver attached. It checks that RESULT_OK is reported and that the logo resource opens through
 * a ResourceDao for backend avv-live and begins with the PNG signature. It also checks that a file
 * placed in the resource directory beforehand is gone.
 */
package de.rendavia.mticket.services.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.resource.ResourceDao;
import de.rendavia.mticket.services.ServiceRuns;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourceServiceTest {

    private Application app;

    @Before
    public void chooseBackend() throws Exception {
        app = ShopScreens.backend();
    }

    @Test
    public void resourcesOfTheManifestAreDownloadedUnderTheirLoginAndOrphansRemoved() throws Exception {
        ManifestSyncServiceTest.sync(app);
        Intent update = ServiceRuns.started(ResourceService.class);
        // The orphan is an empty file one subdirectory deep in the resource directory. It is
        // created after the sync, so only the resource run can remove it.
        File orphan = new File(ResourceDao.getResourceDirectory(app), "ab/cdef.blob");
        orphan.getParentFile().mkdirs();
        new FileOutputStream(orphan).close();

        ServiceRuns.Results results = new ServiceRuns.Results();
        update.putExtra("result_receiver", results);
        ServiceRuns.run(ResourceService.class, update);

        assertEquals(ResourceService.RESULT_OK, results.last());
        try (InputStream logo = new ResourceDao(app, DatabaseProvider.getInstance(app), "avv-live").openResource("avv_logo")) {
            assertNotNull(logo);
            // A PNG file begins with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3
            // of the first four read spell PNG.
            byte[] png = new byte[4];
            assertEquals(4, logo.read(png));
            assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        }
        assertFalse(orphan.exists());
    }
}
