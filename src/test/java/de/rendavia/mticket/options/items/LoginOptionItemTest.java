/*
 * Robolectric test that the info screen offers a working login entry after a logout: tapping
 * "Anmelden" must open TicketSyncLoginFragment.
 */
package de.rendavia.mticket.options.items;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.fragment.login.TicketSyncLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginOptionItemTest {

    @Test
    public void afterALogoutTheLoginEntryOpensTheLogin() throws Exception {
        Application app = ShopScreens.prepare();
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);
        // Logging in and out before the screen opens puts the app in the logged-out state that
        // shows the login entry.
        LoginHelper.logout(app);
        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showInfo().create(app));
        // The row is searched from the whole content area, android.R.id.content.
        ShopScreens.clickRow(activity.findViewById(android.R.id.content), "Anmelden");
        assertTrue(ShopScreens.screen(activity) instanceof TicketSyncLoginFragment);
    }
}
