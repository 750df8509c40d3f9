/*
 * Robolectric tests that boot the app through its startup screen into the sidebar activity. They
 * check the sidebar's items, the page each item opens and the one-time conversion of stored stop
 * ids. The server is started once for the class. The static helpers are shared with other tests:
 * start follows the startup screen to the sidebar, choose clicks an item by its label key, and
 * labels reads the item keys from the adapter.
 */
package com.ixvatro.AVVCompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ixvatro.MdvCompanion.booking.view.BookingOnDemandTest;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AVVSidebarActivityTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void theStartReachesTheSidebarWithItsItemsInOrder()
    {
        // The avv-qs backend is selected before the start, and the last assertion shows that the
        // start switches it to avv-live.
        BackendManager.setCurrentBackend(RuntimeEnvironment.getApplication(), BackendManager.getBackend("avv-qs"));
        AVVSidebarActivity sidebar = start();
        // The expected keys are label keys from the adapter, not the shown texts, and their order
        // is part of the check.
        assertEquals(Arrays.asList("Sidebar.Trips", "Sidebar.Departures", "Sidebar.Disruptions", "Sidebar.Ticketing", "Sidebar.NetworkPlans",
                "Sidebar.Settings", "Sidebar.Info", "Sidebar.MentzTicketing", "Sidebar.BookingOnDemand", "Sidebar.InteractiveMap"), labels(sidebar));
        assertEquals("Verbindungen", sidebar.getSupportActionBar().getTitle().toString());
        assertEquals("avv-live", BackendManager.getInstance().getBackendKey());
    }

    @Test
    public void eachSidebarItemOpensItsPageAndTicketingTheShopsTicketList()
    {
        // Must run before the booking item is picked in the loop below, so that Retrofit answers
        // on the main thread.
        BookingOnDemandTest.mainThreadCallbacks();
        AVVSidebarActivity sidebar = start();
        List<String> shown = new ArrayList<>();
        Intent shop = null;
        for (int i = 0; i < labels(sidebar).size(); i++)
        {
            choose(sidebar, i);
            Intent started = shadowOf(sidebar).getNextStartedActivity();
            // Only the Ticketing item starts an activity, so this ends up holding its intent,
            // which is used later to open the shop.
            shop = started != null ? started : shop;
            // An item either starts an activity, recorded by its class name, or replaces the
            // content frame, recorded by the fragment's tag.
            shown.add(started != null ? started.getComponent().getClassName()
                    : sidebar.getSupportFragmentManager().findFragmentById(com.ixvatro.MdvCompanion.R.id.content_frame).getTag());
        }
        assertEquals(Arrays.asList("trip_overview_2", "departures_2", "disruptions", RenteroActivity.class.getName(), "networkPlans",
                "settings", "info", "mentzticketing", "booking_on_demand", "interactiveMap"), shown);

        RenteroActivity rentero = Robolectric.buildActivity(RenteroActivity.class, shop).setup().get();
        // Idling runs the fragment transactions posted during setup before the content fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = rentero.getSupportFragmentManager().findFragmentById(de.rentero.mobile.android.R.id.rentero_content);
        assertTrue(String.valueOf(list), list instanceof TicketListFragment2);
    }

    @Test
    public void storedStopIdsAreConvertedOnce()
    {
        ProfileManager.init(RuntimeEnvironment.getApplication());
        // On start the short id 4711 becomes 2004711, and the seven-digit 2000100 stays as it is.
        // Both the id and the stateless id must match, as the next assertion shows.
        FavoriteOdv shortId = new FavoriteOdv(Odv.TYPE_ODV_STOP, "4711", "Königsplatz");
        FavoriteOdv longId = new FavoriteOdv(Odv.TYPE_ODV_STOP, "2000100", "Hauptbahnhof");
        ProfileManager.getInstance().updateFavoriteOdvs(Arrays.asList(shortId, longId));
        start();
        List<FavoriteOdv> favorites = ProfileManager.getInstance().getFavoriteOdvs();
        assertEquals("2004711 2004711 2000100 2000100", favorites.get(0).getID() + " " + favorites.get(0).getStatelessID()
                + " " + favorites.get(1).getID() + " " + favorites.get(1).getStatelessID());

        // The same short id is stored again after the first conversion and must survive the second
        // start, so the conversion runs only once.
        ProfileManager.getInstance().updateFavoriteOdvs(Arrays.asList(shortId));
        start();
        assertEquals("4711", ProfileManager.getInstance().getFavoriteOdvs().get(0).getID());
    }

    /** The app from its launcher to the sidebar activity it starts. */
    public static AVVSidebarActivity start()
    {
        StartupScreen startup = Robolectric.buildActivity(StartupScreen.class).setup().get();
        // The startup screen must finish itself and start exactly the sidebar activity.
        assertTrue(startup.isFinishing());
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(AVVSidebarActivity.class.getName(), next.getComponent().getClassName());
        // The sidebar is built from the very intent the startup screen sent, so its extras reach
        // it.
        AVVSidebarActivity sidebar = Robolectric.buildActivity(AVVSidebarActivity.class, next).setup().get();
        // Runs the main-thread work posted during setup before the sidebar is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return sidebar;
    }

    /** Picks the sidebar item of this label key, as a tap on it does. */
    public static void choose(AVVSidebarActivity sidebar, String labelKey)
    {
        // indexOf gives -1 for an unknown key, and that value is passed on as the position.
        choose(sidebar, labels(sidebar).indexOf(labelKey));
    }

    private static void choose(AVVSidebarActivity sidebar, int position)
    {
        ListView list = (ListView) sidebar.findViewById(com.ixvatro.MdvCompanion.R.id.sidebar_list);
        // performItemClick needs a row view, which getView builds fresh from the adapter. The
        // position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Lets the work triggered by the click, such as fragment changes or activity starts, run
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> labels(AVVSidebarActivity sidebar)
    {
        ListView list = (ListView) sidebar.findViewById(com.ixvatro.MdvCompanion.R.id.sidebar_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Casts to SidebarAdapter to reach each item's label key.
            labels.add(((SidebarAdapter) list.getAdapter()).getItem(i).getLabelKey());
        }
        return labels;
    }
}
