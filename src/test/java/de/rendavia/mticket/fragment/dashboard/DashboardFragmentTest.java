/*
 * Robolectric tests that drive the dashboard screen through the ShopScreens helpers. A user is
 * logged in and the ticket sync service is started and run, and only then is the dashboard opened
 * from an intent, so its panels show synced tickets next to the backend's top sellers and
 * categories. The second test logs out through the info menu before opening the dashboard. The
 * private texts helper walks a panel's view tree and collects the text of every view with a given
 * id, so each assertion compares a whole ordered list rather than single rows.
 */
package de.rendavia.mticket.fragment.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.services.ServiceRuns;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    @Test
    public void theDashboardShowsTheCurrentTicketTopSellersAndCategories() throws Exception {
        Application app = ShopScreens.prepare();
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);
        TicketSyncService.start(app, new ServiceRuns.Results());
        // Starting the service only queues it, and this run lets the sync finish before the
        // dashboard is built. The ticket panel is therefore checked against synced data.
        ShopScreens.run(TicketSyncService.class);

        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder()
                .rootAction(RenteroLibrary.LibraryAction.SHOW_DASHBOARD).create(app));
        DashboardFragment dashboard = ShopScreens.screen(activity);
        View root = dashboard.getView();
        // Each list is collected inside its own panel, so a row id that is reused in another panel
        // cannot mix into the result. The order of each list follows the layout order.
        assertEquals(List.of("TagesTicket"), texts(root.findViewById(R.id.ticket_list_panel), R.id.rentero_row_ticket_name));
        assertEquals(List.of("EinzelTicket", "TagesTicket"), texts(root.findViewById(R.id.top_seller_panel), R.id.rentero_product_list_entry_name));
        assertEquals(List.of("Einzelfahrten", "Tageskarten", "Zeitkarten"),
                texts(root.findViewById(R.id.all_products_panel), R.id.rentero_product_list_entry_name));

        // The click goes to the parent of the matched text, which is the category row, and not to
        // the TextView itself.
        ShopScreens.click((View) ShopScreens.text(root.findViewById(R.id.all_products_panel), "Tageskarten").getParent());
        assertTrue(ShopScreens.screen(activity) instanceof ProductListFragment);
    }

    @Test
    public void afterALogoutTheDashboardShowsNoCustomersTickets() throws Exception {
        Application app = ShopScreens.backend();
        RenteroActivity shop = ShopScreens.openShop().get();
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);
        TicketSyncService.start(app, new ServiceRuns.Results());
        ShopScreens.run(TicketSyncService.class);
        shadowOf(shop).clickMenuItem(R.id.rentero_main_menu_info);
        // Logout goes through the info screen's "Abmelden" row on the open shop, which is the same
        // path a user takes.
        ShopScreens.clickRow(shop.findViewById(R.id.rentero_content), "Abmelden");

        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder()
                .rootAction(RenteroLibrary.LibraryAction.SHOW_DASHBOARD).create(app));
        View root = ((DashboardFragment) ShopScreens.screen(activity)).getView();
        // After a logout the ticket panel is expected to be hidden entirely, not shown empty.
        assertEquals(View.GONE, root.findViewById(R.id.ticket_list_panel).getVisibility());
    }

    /**
     * Walks the tree depth-first in child-index order. A view whose id matches is cast to TextView
     * and added, and its own children are not searched. Any other ViewGroup is descended into. For
     * example, a panel with two rows that each hold one name view gives [first name, second name].
     * The list passed in is filled and returned.
     */
    private static List<String> texts(View view, int id, List<String> found) {
        if (view.getId() == id) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    private static List<String> texts(View view, int id) {
        // Each top-level call starts with an empty list, so results from earlier calls never carry
        // over.
        return texts(view, id, new ArrayList<>());
    }
}
