/*
 * Drives the journey query screen. Each test starts in a region and opens the query through the
 * menu, start code 23 or a connection favourite. It then fills start and destination through the
 * stop choice, sets a time and checks the first rows of the result list. chooseStop and search
 * both wait for the background requests through await, so the rows checked afterwards come from
 * the server's answers.
 */
package de.norlalin.htd.android.lib;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.hsm.JourneyFragment;
import de.norlalin.htd.android.lib.hsm.JourneyStopFragment;
import standin.StandInServer;

import static de.norlalin.htd.android.lib.HtdTestSupport.await;
import static de.norlalin.htd.android.lib.HtdTestSupport.list;
import static de.norlalin.htd.android.lib.HtdTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The journey query behind start codes 21 (connection) and 23 (departures) and connection favourites. */
@RunWith(RobolectricTestRunner.class)
public class JourneyFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    private static String text(HTDActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Searches the text in the field's stop choice and takes the last of the places it finds. */
    private static void chooseStop(HTDActivity activity, int field, String text, int found) throws Exception {
        // Clicking a stop field replaces the query with the stop choice screen.
        activity.findViewById(field).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen(activity) instanceof JourneyStopFragment);
        ((EditText) activity.findViewById(R.id.frag_list_edittext)).setText(text);
        activity.findViewById(R.id.btn_suche).performClick();
        // Waits for exactly the expected number of places, with the first row containing the
        // search text. Only the row is lowercased, so the text must be given in lower case; the
        // check also keeps an older result list from being taken.
        await(() -> list(activity).getAdapter().getCount() == found
                && row(list(activity), 0).toLowerCase().contains(text));
        // Clicks the last place found (found - 1); after the idle, the query screen is back with
        // that stop in the field.
        list(activity).performItemClick(null, found - 1, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void search(HTDActivity activity, String time) throws Exception {
        ((EditText) activity.findViewById(R.id.journey_time)).setText(time);
        // The time is typed as HH:MM before searching; the wait ends at the first non-empty result
        // list.
        activity.findViewById(R.id.journey_search).performClick();
        await(() -> list(activity).getAdapter().getCount() > 0);
    }

    private static String row(ListView list, int position) {
        // Rows are compared by their toString form.
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void aConnectionIsSearchedFromStartToDestinationAtATime() throws Exception {
        HTDActivity activity = HtdTestSupport.startIn("musterst");
        activity.performMenuAction(R.id.btn_Auskunft);
        ShadowLooper.idleMainLooper();
        assertTrue(screen(activity) instanceof JourneyFragment);

        // Each of these searches finds exactly one place, so that place is taken.
        chooseStop(activity, R.id.journey_start, "bahnhof", 1);
        chooseStop(activity, R.id.journey_destination, "hafen", 1);
        assertTrue(screen(activity) instanceof JourneyFragment);
        assertEquals("Hauptbahnhof", text(activity, R.id.journey_start));
        assertEquals("Hafen", text(activity, R.id.journey_destination));

        search(activity, "08:00");
        // Connection rows show departure and arrival separated by " - ", then the lines used,
        // joined by ", ".
        assertEquals("08:10 - 08:34  Bus 1, Bus 2", row(list(activity), 0));
    }

    @Test
    public void theDeparturesOfAStopFollowTheTime() throws Exception {
        HTDActivity activity = HtdTestSupport.startIn("musterst");
        // Opens the screen from start code 23 instead of the menu; it is still a JourneyFragment.
        activity.openFragment(AppHelper.createFragment(23), R.id.btn_Auskunft);
        ShadowLooper.idleMainLooper();
        assertTrue(screen(activity) instanceof JourneyFragment);

        // "markt" finds two places, and the second, Marktplatz Nord, is taken.
        chooseStop(activity, R.id.journey_start, "markt", 2);
        assertEquals("Marktplatz Nord", text(activity, R.id.journey_start));
        search(activity, "08:00");
        // Departure rows show time, line and direction; for 08:00 the 08:00 departure comes first,
        // followed by 08:10.
        assertEquals("08:00  Bus 1 → Hauptbahnhof", row(list(activity), 0));
        assertEquals("08:10  Bus 1 → Hauptbahnhof", row(list(activity), 1));
    }

    @Test
    public void aConnectionFavouriteOpensTheQueryAndSearchesWithTheCurrentTime() throws Exception {
        HTDActivity activity = HtdTestSupport.startIn("musterst");
        DatabaseHelper.getInstance(activity).addFavorite(2, 4711, "Hauptbahnhof - Hafen", "1003:Hauptbahnhof#1004:Hafen", "");
        activity.performMenuAction(R.id.btn_Favoriten);
        ShadowLooper.idleMainLooper();

        // The long-press entry fills both stops from the favourite and starts the search at once.
        HtdTestSupport.longPress(list(activity), 0);
        HtdTestSupport.choose("Mit aktueller Zeit");
        assertTrue(screen(activity) instanceof JourneyFragment);
        assertEquals("Hauptbahnhof", text(activity, R.id.journey_start));
        assertEquals("Hafen", text(activity, R.id.journey_destination));
        await(() -> list(activity).getAdapter().getCount() > 0);
        // The search runs at the current time, so only the line part of the row is checked.
        assertTrue(row(list(activity), 0).endsWith("Bus 1, Bus 2"));
    }
}
