/*
 * Drives the trip, departure and stop-search screens of the sidebar activity under Robolectric and
 * checks both the text they show and the Trip, Ticket and Departure objects they leave in the
 * GlobalDataManager singleton. Each test either types into the stop search through pickStop and
 * search, or saves Origin and Destination before AVVSidebarActivityTest.start() so the trip screen
 * begins with both ends already set. Answers arrive off the main thread, so each check that
 * follows a lookup first polls with waitFor, which sleeps and idles the main looper in turn. rows
 * and texts read list layouts whose children are all treated as TextViews, and waitFor is public
 * static so the other screen tests reuse it.
 */
package com.ixvatro.MdvCompanion.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvatro.AVVCompanion.AVVSidebarActivity;
import com.ixvatro.AVVCompanion.AVVSidebarActivityTest;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class JourneyScreensTest
{
    /**
     * Odv is built from type, id and name, as ProfileManagerTest shows through getID and
     * getNameWithoutPlatform; this stop serves as origin in one test and destination in another.
     */
    private static final Odv HAUNSTETTEN_WEST = new Odv(Odv.TYPE_ODV_STOP, "2000108", "Haunstetten West");

    /**
     * Set by each test from AVVSidebarActivityTest.start(); every helper below reads views through
     * it, so none may run before that call.
     */
    private AVVSidebarActivity host;

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Before
    public void clearGlobalValues()
    {
        // GlobalDataManager is a singleton that outlives a test, and tests preset Origin and
        // Destination before starting the activity, so a value left over from an earlier test
        // would change which stops a new trip screen begins with.
        for (String key : new String[] {"Origin", "Destination", "Via", "SelectedTrip", "Tickets"})
        {
            GlobalDataManager.getInstance().removeGlobalValue(key);
        }
    }

    @Test
    public void searchesATripBetweenTwoStopsWithItsLegsAndFares() throws Exception
    {
        host = AVVSidebarActivityTest.start();
        // pickStop asserts the first match's full name, so the typed prefix must rank that stop
        // first.
        pickStop(R.id.trip_origin, "Haunstetten W", "Haunstetten West");
        pickStop(R.id.trip_destination, "Hauptbahn", "Hauptbahnhof");
        // The trip list stays empty until the asynchronous search answers, so the first row is
        // read only after it appears.
        waitFor(() -> rows(R.id.trip_list).size() > 0);

        // Clicking a row is what stores the trip under SelectedTrip and its fares under Tickets;
        // the asserts below read those values back rather than the views.
        rows(R.id.trip_list).get(0).performClick();
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        assertEquals(1, trip.getPartialTrips().size());
        assertEquals("Haunstetten West", trip.getPartialTrips().get(0).getOrigin().getNameWithoutPlatform());
        // Zones come in the order the trip reports them, 20 before 10, not sorted.
        assertEquals("[20, 10]", trip.getTariffZones().toString());
        @SuppressWarnings("unchecked")
        Ticket single = ((List<Ticket>) GlobalDataManager.getInstance().getGlobalValue("Tickets")).get(0);
        assertEquals("SINGLE_TICKET", single.getKey());
        assertEquals("2", single.getUnits());
        // The fare is a double, so it is compared within 0.001 instead of exactly; the row shows
        // the same 3.70 with a decimal comma.
        assertEquals(3.70, single.getFare(), 0.001);
        String shown = texts(R.id.trip_list);
        assertTrue(shown, shown.contains("Linie 3 Richtung Uniklinik"));
        assertTrue(shown, shown.contains("Einzelfahrt: 3,70 €"));
    }

    @Test
    public void aTripWithAChangeListsBothLegs() throws Exception
    {
        // Presetting both ends before start lets the trip screen search at once, without the stop
        // search.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", HAUNSTETTEN_WEST);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", new Odv(Odv.TYPE_ODV_STOP, "2000106", "Lechhausen Neuer Ostfriedhof"));
        host = AVVSidebarActivityTest.start();
        waitFor(() -> rows(R.id.trip_list).size() > 0);
        assertTrue(texts(R.id.trip_list), texts(R.id.trip_list).contains("Umstiege: 1\n3 › 1"));

        rows(R.id.trip_list).get(0).performClick();
        List<PartialTrip> legs = ((Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip")).getPartialTrips();
        assertEquals(2, legs.size());
        assertEquals("Königsplatz", legs.get(0).getDestination().getNameWithoutPlatform());
        assertEquals("Königsplatz", legs.get(1).getOrigin().getNameWithoutPlatform());
        // Stamps are in milliseconds, so this asks for a gap of at least two minutes (2 * 60000)
        // between the first leg's arrival and the second leg's departure.
        assertTrue(legs.get(1).getPlannedDepartureStamp() >= legs.get(0).getPlannedArrivalStamp() + 2 * 60000);
        String shown = texts(R.id.trip_list);
        assertTrue(shown, shown.contains("Linie 3 Richtung Uniklinik"));
        assertTrue(shown, shown.contains("Linie 1 Richtung Lechhausen Neuer Ostfriedhof"));
    }

    @Test
    public void aTripFromAnAddressTheJourneyPlannerDoesNotKnowFindsNoConnection() throws Exception
    {
        // The origin is an address-type Odv rather than a stop.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", new Odv(Odv.TYPE_ODV_ADDRESS, "Dachauer Weg 3, 86152 Augsburg", "Erika Haupt, Dachauer Weg 3, 86152 Augsburg"));
        GlobalDataManager.getInstance().saveGlobalValue("Destination", HAUNSTETTEN_WEST);
        host = AVVSidebarActivityTest.start();
        // With no connection no row ever appears, so the test waits for the message view to become
        // visible instead.
        waitFor(() -> host.findViewById(R.id.trip_message).getVisibility() == View.VISIBLE);
        assertEquals("Keine Verbindung gefunden.", ((TextView) host.findViewById(R.id.trip_message)).getText().toString());
        assertEquals(0, rows(R.id.trip_list).size());
    }

    @Test
    public void departuresOfAStopComeInTimeOrder() throws Exception
    {
        host = AVVSidebarActivityTest.start();
        // Origin is saved after the activity starts, so the departures page has to read it when it
        // is chosen, not when the activity is created.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", new Odv(Odv.TYPE_ODV_STOP, "2000101", "Hauptbahnhof"));
        AVVSidebarActivityTest.choose(host, "Sidebar.Departures");
        waitFor(() -> rows(R.id.departure_list).size() > 0);

        assertEquals("Hauptbahnhof", ((TextView) host.findViewById(R.id.departure_stop)).getText().toString());
        List<TextView> rows = rows(R.id.departure_list);
        assertEquals(10, rows.size());
        // Starting at 1 compares each row with the one before it; equal planned times pass, so
        // departures in the same minute may come in either order.
        for (int i = 1; i < rows.size(); i++)
        {
            assertTrue(((Departure) rows.get(i - 1).getTag()).getPlannedTime() <= ((Departure) rows.get(i).getTag()).getPlannedTime());
        }
        // Platform text ("Steig") must appear in at least one row.
        assertTrue(texts(R.id.departure_list), texts(R.id.departure_list).contains("Steig"));
    }

    @Test
    public void aStopSearchWithNoMatchShowsNoResultsAndNoError() throws Exception
    {
        host = AVVSidebarActivityTest.start();
        // Clicking the origin field opens the stop search; idling runs the work that click posted,
        // so the search field exists before typing.
        host.findViewById(R.id.trip_origin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A search that does match runs first, so the empty list after the next search shows a
        // missing match rather than a search that never worked.
        search("Bahnhof");
        assertTrue(rows(R.id.odv_list).size() > 0);

        search("Xyzzy");
        assertEquals(0, rows(R.id.odv_list).size());
        // An empty result is not an error: the message view stays GONE.
        assertEquals(View.GONE, host.findViewById(R.id.odv_message).getVisibility());
    }

    @Test
    public void onAFreshInstallTheStopSearchAsksForContactsAndOffersAContactsAddressATripWalksFromItToTheNearestStop() throws Exception
    {
        // A one-row Robolectric cursor is served for StructuredPostal.CONTENT_URI, holding a
        // display name and a formatted address that spans two lines.
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS));
        contacts.setResults(new Object[][] {{"Erika Haupt", "Maximilianstraße 40\n86150 Augsburg"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(StructuredPostal.CONTENT_URI, contacts);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", new Odv(Odv.TYPE_ODV_STOP, "2000101", "Hauptbahnhof"));
        host = AVVSidebarActivityTest.start();
        host.findViewById(R.id.trip_origin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the stop search on a fresh install asks for READ_CONTACTS and nothing else.
        assertEquals("[" + Manifest.permission.READ_CONTACTS + "]", Arrays.toString(shadowOf(host).getLastRequestedPermission().requestedPermissions));
        // Granting only after the request means the search below is the first one to read
        // contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        search("Haupt");
        // The stop match is listed before the contact, whose name and address lines are joined by
        // ", " into one row.
        assertEquals("Hauptbahnhof\nErika Haupt, Maximilianstraße 40, 86150 Augsburg\n", texts(R.id.odv_list));
        // Index 1 is the contact row, which becomes the trip origin.
        rows(R.id.odv_list).get(1).performClick();
        waitFor(() -> rows(R.id.trip_list).size() > 0);

        rows(R.id.trip_list).get(0).performClick();
        PartialTrip walk = ((Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip")).getPartialTrips().get(0);
        // The first leg is a walk from the contact's address to a stop, not a ride.
        assertTrue(walk.isIndividualTransport());
        assertEquals("Maximilianstraße 40, 86150 Augsburg → Moritzplatz", walk.getOrigin().getNameWithoutPlatform() + " → " + walk.getDestination().getNameWithoutPlatform());
        assertTrue(texts(R.id.trip_list), texts(R.id.trip_list).contains("Fußweg\n"));

        AVVSidebarActivityTest.choose(host, "Sidebar.Settings");
        // The switches are read from the parent of the settings_contacts switch in layout order,
        // so the assert also fixes their order and their count of two.
        ViewGroup settings = (ViewGroup) host.findViewById(R.id.settings_contacts).getParent();
        List<String> switches = new ArrayList<>();
        for (int i = 0; i < settings.getChildCount(); i++)
        {
            if (settings.getChildAt(i) instanceof Switch)
            {
                switches.add(((Switch) settings.getChildAt(i)).getText().toString());
            }
        }
        assertEquals("[Kontakte in der Haltestellensuche, Push-Benachrichtigungen]", switches.toString());
        // Clicking the contacts switch turns contacts off, so the repeated search below finds only
        // the stop.
        host.findViewById(R.id.settings_contacts).performClick();
        AVVSidebarActivityTest.choose(host, "Sidebar.Trips");
        host.findViewById(R.id.trip_origin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search("Haupt");
        assertEquals("Hauptbahnhof\n", texts(R.id.odv_list));
    }

    /**
     * Opens the stop search for field, types typed, expects the first match to read name and picks
     * it. The field then shows a label before the name, such as "Start: " in SidebarPagesTest, so
     * the check uses endsWith rather than equals.
     */
    private void pickStop(int field, String typed, String name) throws Exception
    {
        host.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search(typed);
        assertEquals(name, rows(R.id.odv_list).get(0).getText().toString());
        rows(R.id.odv_list).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) host.findViewById(field)).getText().toString().endsWith(name));
    }

    /** Types the text and waits for the stop finder's answer. */
    private void search(String text) throws Exception
    {
        ((EditText) host.findViewById(R.id.odv_search_text)).setText(text);
        // idleFor moves the main looper clock 500 ms ahead, so callbacks posted with a delay of up
        // to that after typing still run; the search counts as answered once its progress view is
        // GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> host.findViewById(R.id.odv_progress).getVisibility() == View.GONE);
    }

    /**
     * Collects the direct children of the list layout with the given id, each cast to TextView; a
     * child of any other type throws ClassCastException.
     */
    private List<TextView> rows(int list)
    {
        List<TextView> rows = new ArrayList<>();
        LinearLayout layout = (LinearLayout) host.findViewById(list);
        // A missing layout gives an empty list instead of an exception, so waitFor conditions can
        // poll before the screen is shown.
        for (int i = 0; layout != null && i < layout.getChildCount(); i++)
        {
            rows.add((TextView) layout.getChildAt(i));
        }
        return rows;
    }

    private String texts(int list)
    {
        StringBuilder all = new StringBuilder();
        for (TextView row : rows(list))
        {
            // Each row ends with '\n', so rows A and B give "A\nB\n", the form the asserts compare
            // against.
            all.append(row.getText()).append('\n');
        }
        return all.toString();
    }

    /**
     * Polls done up to 500 times, sleeping 20 ms and then idling the main looper each round, which
     * gives background work about ten seconds and delivers the results it posts to the main
     * thread. A condition that is already true costs no sleep.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Rechecked once more after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }
}
