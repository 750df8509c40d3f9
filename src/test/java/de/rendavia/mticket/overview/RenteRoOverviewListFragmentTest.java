/*
 * Robolectric test of the overview list inside a plain FragmentActivity, as a host app would embed
 * it. The data comes from other tests' helpers: tickets for one customer, a favourite, and the
 * widget's products. The list must show the valid ticket first, then products with a buy button.
 * Tapping the first row must start RenteroTicketActivity.
 */
package de.rendavia.mticket.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.services.widget.AppWidgetTest;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.ticket.RenteroTicketActivityTest;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenteRoOverviewListFragmentTest {

    @Test
    public void aHostAppShowsTheValidTicketsThenTheWidgetsProducts() throws Exception {
        Application app = ShopScreens.backend();
        RenteroTicketActivityTest.annasTickets(app);
        AppWidgetTest.favourite(app);
        AppWidgetTest.updateProducts(app);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment at once, and idling the main looper then runs the work it
        // posted, so the list is filled before it is read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RenteRoOverviewListFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) host.findViewById(R.id.listview);
        assertTrue(list.isShown());
        List<String> rows = new ArrayList<>();
        // Only the first three rows are built, each into a fresh view. Visible buy buttons are
        // marked with " (kaufen)", so one list checks both titles and buttons.
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_title)).getText() + (row.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE ? " (kaufen)" : ""));
        }
        assertEquals(List.of("TagesTicket", "Zur Arbeit (kaufen)", "EinzelTicket (kaufen)"), rows);

        // Position 0 is the ticket row. The click passes no view, and the started activity is read
        // back through the shadow.
        list.performItemClick(null, 0, 0);
        assertEquals(RenteroTicketActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
