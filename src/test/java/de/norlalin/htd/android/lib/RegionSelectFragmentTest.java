package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Vector;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.FileCache;
import de.norlalin.htd.android.lib.util.TicketEntry;
import de.norlalin.htd.android.lib.util.TicketGroup;
import standin.HtdServer;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegionSelectFragmentTest {
    private HTDActivity activity;
    private List<String> answered;

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void openRegions() throws Exception {
        // The reference is taken before the activity starts, so the requests made while the screen
        // loads are recorded too.
        answered = StandInServer.<HtdServer>part("/htd/").answered();
        activity = HtdTestSupport.start(4);
        // with no stored region the screen loads the whole organisation list
        HtdTestSupport.await(() -> list().getAdapter() != null && list().getAdapter().getCount() == 4);
        // Drops the startup's list request, so each test's request log starts empty.
        answered.clear();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.main_listview);
    }

    /**
     * Sets the text and presses the search button, which searches at once without waiting for
     * typing to stop.
     */
    private void search(String name) {
        ((EditText) activity.findViewById(R.id.frag_list_edittext)).setText(name);
        activity.findViewById(R.id.btn_suche).performClick();
    }

    /**
     * Returns -1 when no region has been activated yet.
     */
    private int activeKvp() {
        return DateUtil.getPreferences(activity).getInt("ACTIVE_KVP", -1);
    }

    @Test
    public void searchingByNameAndChoosingDownloadsTheTariff() throws Exception {
        // The result of this search leads straight to the main menu without a further choice.
        search("musterst");
        HtdTestSupport.await(() -> HtdTestSupport.screen(activity) instanceof MainMenuFragment);

        // The chosen region is stored under "ACTIVE_KVP" with id 4711, and every later check is
        // made against that id.
        assertEquals(4711, activeKvp());
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        assertEquals(3, db.getProducts(4711, new Vector()).size());
        assertEquals("1.2.0", db.getTariffVersion(4711));
        assertEquals(2, db.getLinePlans(4711).size());
        assertEquals("Tarif Musterstadt 2026", db.getKvp(4711).getSubtitle());
        assertTrue(FileCache.getFile(activity, "logo_4711.png").length() > 0);
        // The exact order of server calls: the organisation list first, then the tariff, style
        // info, template, logo and file list downloads.
        assertEquals("[generic.ListOrganisationProzess, generic.DownloadProzess:downloadTarife,"
                + " generic.DownloadProzess:downloadStyleInfo, generic.DownloadProzess:downloadTemplate,"
                + " generic.DownloadProzess:downloadLogo, generic.DownloadProzess:downloadFileList]", answered.toString());
    }

    @Test
    public void versionCheckDownloadsOnlyWhenTheServerVersionDiffers() throws Exception {
        search("küste");
        HtdTestSupport.await(() -> HtdTestSupport.screen(activity) instanceof MainMenuFragment);
        // Reopens the region list from the menu; idling runs the fragment switch.
        activity.performMenuAction(R.id.btn_Regionen);
        ShadowLooper.idleMainLooper();
        // the active region is pinned to the top of the list
        assertEquals("Küstenstadt", ((TicketEntry) list().getAdapter().getItem(0)).getTitle());

        answered.clear();
        list().performItemClick(null, 0, 0);
        // Waits for both the screen switch and the version request, because either one can finish
        // first.
        HtdTestSupport.await(() -> HtdTestSupport.screen(activity) instanceof MainMenuFragment
                && answered.contains("generic.TarifVersionProzess"));
        ShadowLooper.idleMainLooper();
        // With the stored version equal to the server's, only the version check is sent and
        // nothing is downloaded.
        assertEquals("[generic.TarifVersionProzess]", answered.toString());

        // A stored version that differs from the server's forces a full download on the next
        // choice.
        DatabaseHelper.getInstance(activity).setRegionValue(4715, "tariffVersion", "1.9.0");
        activity.performMenuAction(R.id.btn_Regionen);
        ShadowLooper.idleMainLooper();
        answered.clear();
        list().performItemClick(null, 0, 0);
        HtdTestSupport.await(() -> answered.contains("generic.DownloadProzess:downloadFileList"));
        // The second request after the version check is the tariff download, and afterwards the
        // stored version is the server's 2.0.0.
        assertEquals("generic.DownloadProzess:downloadTarife", answered.get(1));
        assertEquals("2.0.0", DatabaseHelper.getInstance(activity).getTariffVersion(4715));
    }

    @Test
    public void locatingListsTheRegionsNearby() throws Exception {
        // Sets the device position that the locate button reads.
        HtdTestSupport.placeAt(activity, 50.78, 6.09);

        activity.findViewById(R.id.btnLocalizeOrt).performClick();
        // First waits for the list request, then for its result to reach the adapter.
        HtdTestSupport.await(() -> answered.contains("generic.ListOrganisationProzess"));
        HtdTestSupport.await(() -> list().getAdapter().getCount() == 2);
        // Musterstadt and the group of Musterkreis Nord and Süd; Bergland and Küstenstadt are far
        assertEquals("Musterstadt", ((TicketEntry) list().getAdapter().getItem(0)).getTitle());
        // The adapter mixes types: row 0 is a TicketEntry and row 1 is a TicketGroup.
        assertEquals("Musterkreis", ((TicketGroup) list().getAdapter().getItem(1)).getName());
    }

    @Test
    public void theServersErrorIsShownToTheUser() throws Exception {
        search("Bergland");
        // the progress dialog shows first: wait for the one that holds the server's error
        HtdTestSupport.await(() -> {
            // The latest dialog can be null or a different dialog, so the text is compared on each
            // poll until the error message shows.
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            return message != null && dialog.isShowing()
                    && "Für die Region 4714 liegen keine Tarifdaten vor.".equals(message.getText().toString());
        });
        // A region without tariff data is never activated.
        assertEquals(-1, activeKvp());
    }

    @Test
    public void aSearchStillPendingWhenTheScreenIsLeftNeitherRunsNorCrashes() throws Exception {
        // a found region not yet downloaded: choosing it clears the text (a pending empty search)
        EditText input = (EditText) activity.findViewById(R.id.frag_list_edittext);
        input.setText("Muster");
        // Advances the main looper clock by 700 ms so the search posted after typing can run.
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The typed text "Muster" finds three regions on the server.
        HtdTestSupport.await(() -> answered.contains("generic.ListOrganisationProzess") && list().getAdapter().getCount() == 3);
        list().performItemClick(null, 0, 0);
        HtdTestSupport.await(() -> HtdTestSupport.screen(activity) instanceof MainMenuFragment);
        // Lets the pending empty search come due after the screen has already been left.
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);

        // typed and searched at once: the typed text's search is still pending on the main menu
        activity.performMenuAction(R.id.btn_Regionen);
        ShadowLooper.idleMainLooper();
        answered.clear();
        search("Küsten");
        HtdTestSupport.await(() -> HtdTestSupport.screen(activity) instanceof MainMenuFragment);
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Real time for the background request to finish; the following idle delivers its posted
        // result.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(4715, activeKvp());
        // The typed text's pending search never ran, so only the button's search reached the
        // server.
        assertEquals(1, java.util.Collections.frequency(answered, "generic.ListOrganisationProzess"));

        // a search that runs when the screen is left: its answer reaches no one
        activity.performMenuAction(R.id.btn_Regionen);
        ShadowLooper.idleMainLooper();
        answered.clear();
        input = (EditText) activity.findViewById(R.id.frag_list_edittext);
        input.setText("Berg");
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Leaves for the home screen while the typed search is in flight.
        activity.performMenuAction(R.id.btn_Home);
        HtdTestSupport.await(() -> answered.contains("generic.ListOrganisationProzess"));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // The late answer neither changed the screen nor crashed the activity.
        assertTrue(HtdTestSupport.screen(activity) instanceof MainMenuFragment);
    }

    @Test
    public void typedTextFiltersTheStoredRegions() throws Exception {
        EditText input = (EditText) activity.findViewById(R.id.frag_list_edittext);
        input.setText("Küste");
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        // "Küste" finds one region.
        HtdTestSupport.await(() -> list().getAdapter().getCount() == 1);
        // back under three letters the stored list is shown, filtered by the text
        input.setText("Mu");
        // Advances past the typing delay before counting the filtered list.
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Musterstadt and the group Musterkreis (Nord, Süd); not Bergland, Küstenstadt
        assertEquals(2, list().getAdapter().getCount());
    }
}
