package de.norlalin.htd.android.lib;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HTDActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    public void startsOnTheMainMenu() {
        HTDActivity activity = HtdTestSupport.start(0);

        assertTrue(HtdTestSupport.screen(activity) instanceof MainMenuFragment);
        assertEquals("HandyTicket", activity.getTitle().toString());
        ListView menu = (ListView) activity.findViewById(R.id.main_listview);
        assertEquals(7, menu.getAdapter().getCount());
        menu.measure(0, 0);
        menu.layout(0, 0, 480, 2000);
        TextView first = (TextView) menu.getChildAt(0).findViewById(R.id.txt_title);
        assertEquals("Ticket kaufen", first.getText().toString());
        assertEquals("http://localhost:8780/htd/portals/dataportal", AppHelper.getServerUrl());
    }

    /** 30 (a favourite) and 26 (a web link) need a connector's data; started without one they show the main menu. */
    @Test
    public void theConnectorsStartCodesWithoutAConnectorShowTheMainMenu() {
        assertTrue(HtdTestSupport.screen(HtdTestSupport.start(30)) instanceof MainMenuFragment);
        assertTrue(HtdTestSupport.screen(HtdTestSupport.start(26)) instanceof MainMenuFragment);
    }

    /** Started offline, the template is not downloaded, so its old version stays and the next start online fetches it. */
    @Test
    public void aStartWhoseTemplateDownloadFailsKeepsTheOldTemplateVersion() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(HtdTestSupport.startIn("musterst"));
        db.setTemplateVersion(4711, "0.9");
        StandInServer.stop();
        try {
            HtdTestSupport.start(0);
            // the tariff check, the version question and the template download each fail at once
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } finally {
            StandInServer.start();
        }
        assertEquals("0.9", db.getTemplateVersion(4711));

        HtdTestSupport.start(0);
        HtdTestSupport.await(() -> "1.2.0".equals(db.getTemplateVersion(4711)));
    }
}
