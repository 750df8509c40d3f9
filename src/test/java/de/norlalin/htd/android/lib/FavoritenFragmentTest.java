/*
 * Saves favourites straight into the database, opens the favourites list through the menu action,
 * then clicks or long-presses rows and checks the outcome. A ticket favourite switches the active
 * region and preselects its product on the zone screen. A connection favourite from another region
 * switches the region and keeps its stops for the journey query. The long-press menu reorders and
 * deletes favourites. Each test starts in a region through HtdTestSupport.startIn, which needs the
 * server started once in server().
 */
package de.norlalin.htd.android.lib;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.hsm.JourneyFragment;
import de.norlalin.htd.android.lib.pauswahl.ZoneFragment;
import de.norlalin.htd.android.lib.util.DateUtil;
import standin.HtdServer;
import standin.StandInServer;

import static de.norlalin.htd.android.lib.HtdTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoritenFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    public void aTicketFavouriteSwitchesTheRegionAndPreselectsTheProduct() throws Exception {
        // The activity starts in one region while the favourite names region 4715, so clicking it
        // has to switch the region.
        HTDActivity activity = HtdTestSupport.startIn("musterst");
        // The fourth value joins a tariff version and a ticket selection with '|': "2.0.0" is
        // later checked as the region's tariff version and the rest as the current ticket.
        DatabaseHelper.getInstance(activity).addFavorite(1, 4715, "Einzelfahrt#Küstenstadt", "Erwachsener",
                "2.0.0|1,1,1,1,0,1,;4,5;;");
        activity.performMenuAction(R.id.btn_Favoriten);
        // Runs the posted fragment transaction, so the list is shown before it is clicked.
        ShadowLooper.idleMainLooper();

        // The region switch is asynchronous, so the zone screen is awaited after the click.
        HtdTestSupport.list(activity).performItemClick(null, 0, 0);
        await(() -> HtdTestSupport.screen(activity) instanceof ZoneFragment);
        assertEquals(4715, DateUtil.getPreferences(activity).getInt("ACTIVE_KVP", -1));
        assertEquals("2.0.0", DatabaseHelper.getInstance(activity).getTariffVersion(4715));
        assertEquals("1,1,1,1,0,1,;4,5;;", AppHelper.getSelection().getCurrentTicket());
    }

    @Test
    public void aConnectionFavouriteOfAnotherRegionKeepsItsStopsThroughTheSwitch() throws Exception {
        HTDActivity activity = HtdTestSupport.startIn("küste");
        // Stops are stored as id:name pairs joined by '#', here 1003 Hauptbahnhof and 1002
        // Marktplatz Nord.
        DatabaseHelper.getInstance(activity).addFavorite(2, 4711, "Hauptbahnhof - Marktplatz Nord",
                "1003:Hauptbahnhof#1002:Marktplatz Nord", "");
        activity.performMenuAction(R.id.btn_Favoriten);
        ShadowLooper.idleMainLooper();

        List<String> answered = StandInServer.<HtdServer>part("/htd/").answered();
        // Clears earlier answers, so the wait below sees only the download this click starts.
        answered.clear();
        HtdTestSupport.list(activity).performItemClick(null, 0, 0);
        // the switch downloads the region's tariff in the background
        await(() -> answered.contains("generic.DownloadProzess:downloadFileList"));
        // After the file list is answered, the rest of the switch still runs in the background;
        // the sleep and the idle let it reach the journey screen before the check.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(HtdTestSupport.screen(activity) instanceof JourneyFragment);
        assertEquals(4711, DateUtil.getPreferences(activity).getInt("ACTIVE_KVP", -1));
        // The search uses the stops the favourite brought along, so the start field shows
        // Hauptbahnhof and the first connection ends with Bus 1.
        activity.findViewById(R.id.journey_search).performClick();
        await(() -> HtdTestSupport.list(activity).getAdapter().getCount() > 0);
        assertEquals("Hauptbahnhof", ((TextView) activity.findViewById(R.id.journey_start)).getText().toString());
        assertTrue(HtdTestSupport.list(activity).getAdapter().getItem(0).toString().endsWith("Bus 1"));
    }

    @Test
    public void favouritesMoveAndAreDeleted() throws Exception {
        HTDActivity activity = HtdTestSupport.startIn("musterst");
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        // Two favourites in insertion order: Markt first, Hafen second.
        db.addFavorite(4, 4711, "Markt", "1001:Markt", "");
        db.addFavorite(4, 4711, "Hafen", "1004:Hafen", "");
        activity.performMenuAction(R.id.btn_Favoriten);
        ShadowLooper.idleMainLooper();
        ListView list = HtdTestSupport.list(activity);

        // Moving the first row down swaps the two, so Hafen is first in the database.
        HtdTestSupport.longPress(list, 0);
        HtdTestSupport.choose("Nach unten");
        assertEquals("Hafen", ((Favorite) db.getFavorites().get(0)).getTitle());

        // Row 1 now holds Markt; deleting it leaves only Hafen, both in the database and in the
        // list adapter.
        HtdTestSupport.longPress(list, 1);
        HtdTestSupport.choose("Löschen");
        List favorites = db.getFavorites();
        assertEquals(1, favorites.size());
        assertEquals("Hafen", ((Favorite) favorites.get(0)).getTitle());
        assertEquals(1, list.getAdapter().getCount());
    }
}
