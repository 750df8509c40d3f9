/*
 * Robolectric tests of the Rentero activity and its screens, each run on the backend that
 * ShopScreens.backend sets up. Two tests sync tickets before opening the activity: they log in,
 * start the ticket sync and run it through ServiceRuns or ShopScreens, then read the ticket list
 * tabs. The other tests check the info screen opened from another activity, the shop with its
 * manifest logins, the visibility of the action button, and the back stack after a screen replaced
 * another.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.fragment.debug.DebugPagerFragment;
import de.rendavia.mticket.fragment.login.TicketSyncLoginFragment;
import de.rendavia.mticket.fragment.ticketlist.CreditTicketListFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment2;
import de.rendavia.mticket.fragment.ticketlist.ValidTicketListFragment;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.services.ServiceRuns;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncServiceTest;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rentero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenteroActivityTest {

    private Application app;

    @Before
    public void chooseBackend() throws Exception {
        // A fresh backend application for each test, used for the syncs and intents below.
        app = ShopScreens.backend();
    }

    @Test
    public void withoutExtrasTheTicketListShowsTheSyncedTickets() {
        // The manifest is synced first, then the login, then the ticket sync, whose started
        // request ServiceRuns runs so the tickets are stored before the activity opens.
        ManifestSyncServiceTest.sync(app);
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);
        TicketSyncService.start(app, new ServiceRuns.Results());
        ServiceRuns.started(ResourceService.class);
        ServiceRuns.run(TicketSyncService.class, ServiceRuns.started(TicketSyncService.class));

        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class).setup().get();
        // Idles the main looper so the pending fragment transactions finish before the fragments
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.rentero_content);
        assertTrue(list instanceof TicketListFragment2);
        assertEquals(activity.getString(R.string.headline_purchases), activity.getSupportActionBar().getTitle());
        ValidTicketListFragment valid = null;
        for (Fragment tab : list.getChildFragmentManager().getFragments()) {
            // Only the visible tab is taken; if none matches, valid stays null and the assertion
            // below fails with an exception.
            if (tab instanceof ValidTicketListFragment && tab.getUserVisibleHint()) {
                valid = (ValidTicketListFragment) tab;
            }
        }
        assertEquals(List.of("TagesTicket", "MonatsTicket"), titles((ListView) valid.getView().findViewById(R.id.rentero_ticketlist_listview)));
    }

    @Test
    public void showInfoScreenOpensTheInfoOptions() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // showInfoScreen returns the library request code; the intent it started is captured and
        // replayed into a new RenteroActivity.
        assertEquals(RenteroLibrary.LIBRARY_REQUEST_CODE, RenteroLibrary.showInfoScreen(host));

        android.content.Intent intent = shadowOf(host).getNextStartedActivity();
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rentero_content) instanceof InfoOptionFragment);
        assertEquals("Information", activity.getSupportActionBar().getTitle());
        ListView options = (ListView) activity.findViewById(R.id.rentero_info_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // The rows mix option groups and option items, so the name is read according to each
            // row's type.
            rows.add(String.valueOf(options.getAdapter().getItem(i) instanceof de.rendavia.mticket.options.OptionGroup
                    ? ((de.rendavia.mticket.options.OptionGroup) options.getAdapter().getItem(i)).getName()
                    : ((de.rendavia.mticket.options.items.BaseOptionItem) options.getAdapter().getItem(i)).getName()));
        }
        assertEquals(List.of("Konto", "Anmelden"), rows);
    }

    @Test
    public void openingTheShopLoadsTheCatalogueAndTheLoginsOfItsManifest() throws Exception {
        RenteroActivity activity = ShopScreens.openShop().get();
        ShopScreens.action(activity);
        // Waits until the catalogue has loaded, which shows as a row "EinzelTicket" in the content
        // view.
        ShopScreens.await(() -> ShopScreens.list(activity.findViewById(R.id.rentero_content), "EinzelTicket") != null);
        assertEquals("Tickets", activity.getSupportActionBar().getTitle());

        shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_info);
        ShopScreens.clickRow(activity.findViewById(R.id.rentero_content), "Anmelden");
        // The login screen lists a login entry taken from the shop's manifest.
        assertTrue(ShopScreens.list(activity.findViewById(R.id.rentero_content), "T-Connect Login") != null);
    }

    @Test
    public void screensWithoutTheirOwnNavigationHaveAPlainOne() throws Exception {
        RenteroActivity activity = ShopScreens.openShop().get();
        View buy = activity.findViewById(R.id.rentero_action_button);
        // The action button shows on the shop screen and is hidden on the service, info and debug
        // screens.
        assertEquals(View.VISIBLE, buy.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_services);
        ShopScreens.idle();
        assertEquals("Service", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, buy.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_info);
        ShopScreens.idle();
        assertEquals(View.GONE, buy.getVisibility());
        // A long press on the list footer opens the debug pager, whose title is empty.
        activity.findViewById(R.id.rentero_listview_footer).performLongClick();
        ShopScreens.idle();
        assertTrue(ShopScreens.screen(activity) instanceof DebugPagerFragment);
        assertEquals("", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, buy.getVisibility());
    }

    @Test
    public void backFromAScreenThatTookAnothersPlaceLeavesOnlyTheScreenBeneath() throws Exception {
        RenteroActivity activity = ShopScreens.openShop().get();
        shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_info);
        ShopScreens.clickRow(activity.findViewById(R.id.rentero_content), "Anmelden");
        assertTrue(ShopScreens.screen(activity) instanceof TicketSyncLoginFragment);

        // Back from the login screen, which replaced the info screen, returns to the ticket list.
        activity.onBackPressed();
        assertTrue(ShopScreens.screen(activity) instanceof TicketListFragment2);
        List<Fragment> shown = new ArrayList<>();
        for (Fragment screen : activity.getSupportFragmentManager().getFragments()) {
            // Exactly one fragment remains in the content container, and the EOS back stack is
            // empty.
            if (screen != null && screen.getId() == R.id.rentero_content) {
                shown.add(screen);
            }
        }
        assertEquals(1, shown.size());
        assertEquals(0, activity.getEosFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aCustomersCreditShowsInItsTab() throws Exception {
        ShopScreens.prepare();
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);
        TicketSyncService.start(app, new ServiceRuns.Results());
        ShopScreens.run(TicketSyncService.class);

        RenteroActivity activity = ShopScreens.open(new Intent(app, RenteroActivity.class));
        Fragment list = ShopScreens.screen(activity);
        CreditTicketListFragment credit = null;
        for (Fragment tab : list.getChildFragmentManager().getFragments()) {
            // Keeps the last credit tab found; it stays null if there is none.
            credit = tab instanceof CreditTicketListFragment ? (CreditTicketListFragment) tab : credit;
        }
        ListView rows = (ListView) credit.getView().findViewById(R.id.rentero_ticketlist_listview);
        // The row is built through the adapter directly, so no layout pass is needed.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("4-FahrtenTicket / 3 Fahrten", ((TextView) row.findViewById(R.id.tv_left)).getText() + " / "
                + ((TextView) row.findViewById(R.id.tv_right)).getText());
    }

    /**
     * Lays the list out, then builds each row through the adapter and collects its ticket name;
     * rows without a name view are skipped.
     */
    private static List<String> titles(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.rentero_row_ticket_name);
            if (name != null) {
                titles.add(name.getText().toString());
            }
        }
        return titles;
    }
}
