/*
 * Robolectric tests for the services menu. The services helper opens the menu and returns only the
 * names of option items, so headers and other rows do not count. The first test shows that a
 * logged-in user gets five customer screens and that a logout through the info screen leaves none.
 * The second opens the payment methods and waits until the list has loaded.
 */
package de.rendavia.mticket.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceOptionFragmentTest {

    /**
     * Opens the services menu and idles the looper so the list is filled. It keeps only
     * BaseOptionItem entries in adapter order, and gives an empty list when there are none.
     */
    private static List<String> services(RenteroActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_services);
        ShopScreens.idle();
        ListView list = (ListView) activity.findViewById(R.id.rentero_info_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof BaseOptionItem) {
                names.add(((BaseOptionItem) list.getAdapter().getItem(i)).getName().toString());
            }
        }
        return names;
    }

    @Test
    public void theCustomersScreensAreOfferedUntilTheLogout() throws Exception {
        // The app returned here is not needed, since the login below uses the activity as its
        // context.
        ShopScreens.backend();
        RenteroActivity activity = ShopScreens.openShop().get();
        LoginHelper.loginUserPassword(activity, "anna.muster@example.org", "Fahrgast2024", true);
        assertEquals(List.of("Meine Daten", "Passwort ändern", "Guthaben", "Zahlungsarten", "Freigaben"), services(activity));

        shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_info);
        ShopScreens.clickRow(activity.findViewById(R.id.rentero_content), "Abmelden");
        // Once logged out, not a single option item is offered.
        assertEquals(List.of(), services(activity));
    }

    @Test
    public void theServiceOptionsOpenTheCustomersPaymentMethods() throws Exception {
        ShopScreens.backend();
        RenteroActivity activity = ShopScreens.openShop().get();
        LoginHelper.loginUserPassword(activity, "clara.kauf@example.org", "Bahnfahrt2024", true);
        ShopScreens.openService(activity, "Zahlungsarten");
        assertTrue(ShopScreens.screen(activity) instanceof PaymentListFragment);
        // The payment list fills later, so the test waits for the text to appear instead of
        // checking at once.
        ShopScreens.await(() -> ShopScreens.text(activity.findViewById(R.id.rentero_content), "DE89") != null);
    }
}
