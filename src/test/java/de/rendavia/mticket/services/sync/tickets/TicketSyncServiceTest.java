/*
 * Tests the ticket sync and ticket download services, using tickets from the server and tickets
 * written locally by the store helper. Each test stores or syncs tickets, starts a service with a
 * result receiver, runs the intent it started, and reads back through the ticket and meta DAOs.
 * Result code lists are compared in full, so an added or reordered result breaks them. The first
 * test also moves the server time offset 72 hours ahead to check which tickets count as current
 * and expired, and the After method sets it back to zero.
 */
package de.rendavia.mticket.services.sync.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.credit.Ticket2;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.services.ServiceRuns;
import de.rendavia.mticket.services.log.LogService;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncServiceTest;
import de.rendavia.mticket.storage.TicketDao;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.storage.TicketStorageHelper;
import de.rendavia.mticket.storage.ticketlist.TicketListStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TicketSyncServiceTest {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3 600 000.
     */
    private static final long HOUR = 3600000L;
    private Application app;
    private DatabaseProvider db;

    @Before
    public void chooseBackend() throws Exception {
        app = ShopScreens.backend();
        db = DatabaseProvider.getInstance(app);
    }

    @After
    public void resetServerTime() {
        // Only the first test shifts the offset, but resetting after every test keeps a 72 hour
        // shift from reaching later code that reads it.
        AppSyncHelper.setServerTimeOffset(app, 0);
    }

    @Test
    public void userSyncThenDownloadStoresTheTicketsAndQueriesSortThemByServerTime() {
        ManifestSyncServiceTest.sync(app);
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);
        // A local ticket valid from an hour ago to an hour from now. After the sync it no longer
        // appears among the backend metas, which hold only the three synced tickets.
        store("AVV-OLD", false, null, -HOUR, HOUR, false);

        ServiceRuns.Results sync = new ServiceRuns.Results();
        assertTrue(TicketSyncService.start(app, sync));
        // Starting the sync queues ResourceService before TicketSyncService, so that intent must
        // be taken first for started(TicketSyncService) to find its own.
        ServiceRuns.started(ResourceService.class);
        ServiceRuns.run(TicketSyncService.class, ServiceRuns.started(TicketSyncService.class));

        // The logged-in sync sends four results: meta started, meta download finished, meta
        // stopped, then 1. The bundle of the fourth result carries the CHANGED flag.
        assertEquals(List.of(TicketSyncService.RESULT_META_STARTED, TicketSyncService.RESULT_META_DOWNLOAD_FINISHED,
                TicketSyncService.RESULT_META_STOPPED, 1), sync.codes);
        assertTrue(sync.data.get(3).getBoolean(TicketSyncService.CHANGED));
        TicketMetaDao metas = new TicketMetaDao(app, db);
        assertEquals(List.of("AVV-240102", "AVV-240101", "AVV-240103"), ids(metas.getAllForBackend()));
        // The credit list for backend avv-live holds model.credit.Ticket2, a different class from
        // the model.ticket.Ticket2 written by store.
        Ticket2 credit = (Ticket2) new TicketListStore(app, db, "avv-live").queryAll(null, true, null).get(0);
        assertEquals("3 Fahrten", credit.getValue());
        assertTrue(TicketSyncService.getTicketTemplateColorFile(app).length() > 0);

        ServiceRuns.Results download = new ServiceRuns.Results();
        assertTrue(TicketDownloadService.start(app, download));
        ServiceRuns.run(TicketDownloadService.class, ServiceRuns.started(TicketDownloadService.class));

        // each of the two templates started (0) and done (1), then all finished, then the service's 1
        assertEquals(List.of(0, 0, 1, 1, TicketDownloadService.RESULT_ALL_TICKETS_FINISHED, 1), sorted(download.codes.subList(0, 4), download.codes.subList(4, 6)));
        // The download queues a LogService intent, which must be of that class.
        ServiceRuns.started(LogService.class);
        TicketDao tickets = new TicketDao(app, db);
        assertNotNull(tickets.findTicket("AVV-240101", "avv-live").getTicketInfo().getContent());
        // AVV-240103 is the expired one below and ends up without a template, while the current
        // AVV-240101 has content.
        assertNull(tickets.findTicket("AVV-240103", "avv-live").getTemplateJson());
        assertEquals(List.of("AVV-240101"), ids(metas.getCurrentTickets()));
        assertEquals(List.of("AVV-240102"), ids(metas.getUpcomingTickets()));
        assertEquals(List.of("AVV-240103"), ids(metas.getExpiredTickets()));

        // With the clock 72 hours ahead, the current 240101 has ended and the upcoming 240102 has
        // begun. This shows that the meta queries read time through the server offset.
        AppSyncHelper.setServerTimeOffset(app, 72 * HOUR);
        assertEquals(List.of("AVV-240102"), ids(metas.getCurrentTickets()));
        assertEquals(List.of("AVV-240103", "AVV-240101"), ids(metas.getExpiredTickets()));
    }

    @Test
    public void anonymousSyncKeepsTheTicketsWhoseCodeTheShopKnows() {
        // Both tickets are anonymous with a customer code. 249001 is valid now; 249002 starts in
        // an hour and ends 24 hours from now.
        store("AVV-249001", true, "K7Q2M4XP", -HOUR, HOUR, false);
        store("AVV-249002", true, "FALSCH00", HOUR, 24 * HOUR, false);

        ServiceRuns.Results sync = new ServiceRuns.Results();
        TicketSyncService.start(app, sync);
        ServiceRuns.run(TicketSyncService.class, ServiceRuns.started(TicketSyncService.class));

        // The anonymous sync reports only the final 1, without the three meta results of the
        // logged-in sync. Afterwards 249001 stays and 249002 is removed.
        assertEquals(List.of(1), sync.codes);
        assertEquals(List.of("AVV-249001"), ids(new TicketMetaDao(app, db).getAllForBackend()));
    }

    @Test
    public void downloadDeletesAnExpiredTemplateAndKeepsItsMeta() {
        // Valid from 48 to 24 hours ago, with a template stored.
        store("AVV-EXPIRED", false, null, -48 * HOUR, -24 * HOUR, true);

        ServiceRuns.Results download = new ServiceRuns.Results();
        TicketDownloadService.start(app, download);
        ServiceRuns.run(TicketDownloadService.class, ServiceRuns.started(TicketDownloadService.class));

        // The template is deleted, but findByPurchaseId still finds the meta, now with hasTemplate
        // false.
        assertNull(new TicketDao(app, db).findTicket("AVV-EXPIRED", "avv-live").getTemplateJson());
        BaseTicketMeta meta = new TicketMetaDao(app, db).findByPurchaseId("AVV-EXPIRED");
        assertFalse(meta.hasTemplate());
    }

    /** A ticket stored on the device as a sync would have stored it. */
    private void store(String id, boolean anonymous, String code, long begin, long end, boolean template) {
        // begin and end are millisecond offsets from this moment, and the purchase time equals the
        // begin. For example, begin -HOUR and end HOUR give validity from now − 3 600 000 to now +
        // 3 600 000. customer_code is left out of the JSON when code is null.
        long now = System.currentTimeMillis();
        de.rendavia.mticket.model.ticket.Ticket2 ticket = new de.rendavia.mticket.model.ticket.Ticket2();
        ticket.setTicketId(id);
        ticket.setMetaJson("{\"meta_id\":\"" + id + "-meta\",\"purchase_id\":\"" + id + "\",\"title\":\"EinzelTicket\",\"anonymous\":"
                + anonymous + (code == null ? "" : ",\"customer_code\":\"" + code + "\"") + ",\"validity_begin\":" + (now + begin)
                + ",\"validity_end\":" + (now + end) + ",\"purchase_datetime\":" + (now + begin) + "}");
        // Without this, the ticket is stored with meta only, as a synced ticket before its
        // template download.
        if (template) {
            ticket.setTemplateJson("{\"purchase_id\":\"" + id + "\",\"content\":{\"type\":\"eos\"}}");
        }
        // storeTickets takes a map from id to ticket; here the map has one entry.
        TicketStorageHelper.storeTickets(app, java.util.Map.of(id, ticket));
    }

    /**
     * Sorts only the first list, so the order within it is ignored, then appends the second list
     * unchanged.
     */
    private static List<Integer> sorted(List<Integer> parallel, List<Integer> then) {
        List<Integer> all = new ArrayList<>(parallel);
        Collections.sort(all);
        all.addAll(then);
        return all;
    }

    /**
     * Keeps the order of the metas, so list assertions also check the order each query returns.
     */
    private static List<String> ids(List<BaseTicketMeta> metas) {
        List<String> ids = new ArrayList<>();
        for (BaseTicketMeta m : metas) {
            ids.add(m.getPurchaseId());
        }
        return ids;
    }
}
