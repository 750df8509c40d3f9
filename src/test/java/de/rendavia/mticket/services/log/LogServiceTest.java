/*
 * Tests the log upload service against the shop's log endpoint under /rentero/. Setup writes two
 * warning events through the database logger. Each test then starts the service, takes the intent
 * it started and runs it on the calling thread. When the endpoint accepts, no event stays pending
 * and the second event arrives as the second new entry. When the endpoint is unavailable, the
 * service still reports RESULT_OK, both events stay pending and none is marked failed.
 */
package de.rendavia.mticket.services.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.repository.DatabaseLogger;
import de.rendavia.mticket.services.ServiceRuns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShopServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    private Application app;
    private DatabaseLogger logger;

    @Before
    public void logTwoEvents() throws Exception {
        app = ShopScreens.backend();
        logger = new DatabaseLogger(app, DatabaseProvider.getInstance(app));
        logger.log(new LogEntry(LogEntry.LogLevel.LEVEL_WARNING, "Test-Ereignis 1"));
        logger.log(new LogEntry(LogEntry.LogLevel.LEVEL_WARNING, "Test-Ereignis 2"));
    }

    @Test
    public void uploadRemovesTheSentEvents() {
        ShopServer shop = StandInServer.part("/rentero/");
        // The endpoint may already hold entries, so the count taken here is the index of this
        // test's first event, and before + 1 is the second.
        int before = shop.log.received().size();

        assertTrue(LogService.start(app));
        ServiceRuns.run(LogService.class, ServiceRuns.started(LogService.class));

        assertEquals(0, logger.getPendingEvents().size());
        assertEquals("Test-Ereignis 2", shop.log.received().get(before + 1).get("description").getAsString());
    }

    @Test
    public void eventsStayWhenTheShopAnswers503() {
        ShopServer shop = StandInServer.part("/rentero/");
        shop.log.setAvailable(false);
        ServiceRuns.Results results = new ServiceRuns.Results();
        // The finally block makes the endpoint available again even if the run throws, so it is
        // not left refusing for later work.
        try {
            LogService.start(app);
            ServiceRuns.run(LogService.class, ServiceRuns.started(LogService.class).putExtra("result_receiver", results));
        } finally {
            shop.log.setAvailable(true);
        }

        assertEquals(LogService.RESULT_OK, results.last());
        assertEquals(2, logger.getPendingEvents().size());
        assertEquals(0, logger.getFailedEvents().size());
    }
}
