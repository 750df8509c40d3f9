/*
 * Checks the information screens. Each test starts the activity and opens a screen through
 * createFragment with a start code, the drawer or the help menu. It then inspects the list rows,
 * the last dialog, the WebView's last URL or data, or the intent sent to another app. List rows
 * are HashMaps, read through their "title" key. Disruptions use code 25: once loaded, the list has
 * two rows, and a refresh with none leaves a placeholder row. The line plan test registers a PDF
 * viewer so the downloaded file can be opened through the file provider.
 */
package de.norlalin.htd.android.lib;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.FileCache;
import standin.StandInServer;

import static de.norlalin.htd.android.lib.HtdTestSupport.await;
import static de.norlalin.htd.android.lib.HtdTestSupport.list;
import static de.norlalin.htd.android.lib.HtdTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Disruptions, line plans, help and the service menu. */
@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** Clicks the row of the drawer (or, without a drawer, of the screen's list) with this title. */
    private static void click(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The given title is compared with equals, so a row without a title is skipped rather
            // than failing.
            if (title.equals(((HashMap) list.getAdapter().getItem(i)).get("title"))) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing row fails the test and names the title.
        throw new AssertionError("no row " + title);
    }

    private static String pageUrl(HTDActivity activity) {
        // Reads, through the shadow, the URL last passed to loadUrl on the page's WebView.
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void disruptionsShowTheirTextOrTheirPage() throws Exception {
        HTDActivity activity = HtdTestSupport.startIn("musterst");
        activity.openFragment(AppHelper.createFragment(25), 0);
        // The list is ready once it has two rows and the first carries a disruption object, which
        // tells it apart from a placeholder list.
        await(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 2
                && ((HashMap) list(activity).getAdapter().getItem(0)).containsKey("stoer_obj"));

        // Row 1 holds only text and shows it in a dialog; row 0 holds a page and opens the web
        // fragment.
        list(activity).performItemClick(null, 1, 1);
        assertEquals("Linie 1: Umleitung wegen Bauarbeiten am Markt.", HtdTestSupport.dialogText());
        list(activity).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(screen(activity) instanceof DisruptionWebFragment);
        // whole, with its umlaut (loadData would take it as URL-encoded)
        assertEquals("<h1>Linie 2</h1><p>Ab 20 Uhr fährt ein Ersatzbus ab Hauptbahnhof.</p>",
                shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aRefreshWithoutDisruptionsLeavesTheListWithItsPlaceholder() throws Exception {
        HTDActivity activity = HtdTestSupport.startIn("musterst");
        activity.openFragment(AppHelper.createFragment(25), 0);
        await(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 2
                && ((HashMap) list(activity).getAdapter().getItem(0)).containsKey("stoer_obj"));

        // the next download brings none
        DatabaseHelper.getInstance(activity).saveDisruptions(4711, new ArrayList<ContentValues>());
        ((DisruptionListFragment) screen(activity)).onDataAvailable("");
        // Clicking the single row left, the placeholder, must not open anything: the list screen
        // stays and still shows one row titled "Keine Einträge".
        list(activity).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(screen(activity) instanceof DisruptionListFragment);
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Keine Einträge", ((HashMap) list(activity).getAdapter().getItem(0)).get("title"));
    }

    @Test
    public void aLinePlanIsDownloadedAndOpenedThroughTheFileProvider() throws Exception {
        HTDActivity activity = HtdTestSupport.startIn("musterst");
        // Registers an activity that handles ACTION_VIEW for application/pdf, so the app finds a
        // viewer to start for the plan.
        ComponentName viewer = new ComponentName("de.example.viewer", "de.example.viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);

        click((ListView) activity.findViewById(R.id.htd_drawer_list), "Linienpläne");
        // The plan list loads from the server; it is ready at two rows, the first titled
        // Liniennetz.
        await(() -> screen(activity) instanceof LinePlanListFragment && list(activity).getAdapter() != null
                && list(activity).getAdapter().getCount() == 2);
        assertEquals("Liniennetz", ((HashMap) list(activity).getAdapter().getItem(0)).get("title"));
        list(activity).performItemClick(null, 0, 0);
        // The download runs in the background, and the view intent is sent once the file is saved.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The file is handed out as a content URI of the file provider, not as a file path.
        assertEquals("content://com.ixvatro.AVVCompanion.htdfileprovider/htd/01_Liniennetz.pdf", view.getData().toString());
        File file = FileCache.getFile(activity, "01_Liniennetz.pdf");
        // The cached file must start with the PDF signature; ISO-8859-1 maps each byte to one
        // char, so binary content cannot break the check.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void helpOpensTheGeneralAndTheRegionsPages() throws Exception {
        // with no region the general pages
        HTDActivity activity = HtdTestSupport.start(7);
        click(list(activity), "Datenschutz");
        assertEquals("https://tickets.example/", pageUrl(activity));

        activity = HtdTestSupport.startIn("musterst");
        activity.performMenuAction(R.id.btn_Hilfe);
        ShadowLooper.idleMainLooper();
        click(list(activity), "AGB");
        // With a region chosen, the pages come from the server under the region number 4711: AGB
        // lies in the region folder, and Kontakt lies in its de folder.
        assertEquals("http://localhost:8780/htd/portals/web/x/4711/agb.html", pageUrl(activity));
        // Going back returns to the help list, so the next row can be clicked.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        click(list(activity), "Kontakt");
        assertEquals("http://localhost:8780/htd/portals/web/x/4711/de/kontakt.html", pageUrl(activity));
    }

    @Test
    public void theServiceMenuOpensTheNightTimetable() throws Exception {
        HTDActivity activity = HtdTestSupport.start(0);
        click((ListView) activity.findViewById(R.id.htd_drawer_list), "Service");
        assertTrue(screen(activity) instanceof ServiceOverviewFragment);
        // The service menu has three entries.
        assertEquals(3, list(activity).getAdapter().getCount());

        click(list(activity), "Nachtfahrplan");
        // Nachtfahrplan opens a web link screen that loads the external timetable URL.
        assertTrue(screen(activity) instanceof WebLinkTarget);
        assertEquals("http://www.transit.example/nachtverkehr", pageUrl(activity));
    }
}
