package de.rendavia.mticket.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment2;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.storage.TicketMetaDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TicketSyncLoginFragmentTest {

    private Application app;

    @Before
    public void prepare() throws Exception {
        app = ShopScreens.prepare();
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneSyncsTheUsersTickets() {
        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showLogin().create(app));
        TicketSyncLoginFragment login = ShopScreens.screen(activity);

        login.mEditTextUsername.setText("anna.muster@example.org");
        login.mEditTextPassword.setText("Fahrgast");
        ShopScreens.click(login.mButtonLogin);
        ShopScreens.run(TicketSyncService.class);
        assertFalse(LoginHelper.isLoggedIn(app));
        assertEquals("Benutzername oder Passwort ist falsch.", ShopScreens.dialog());
        assertTrue(login.mButtonLogin.isEnabled());

        login.mEditTextPassword.setText("Fahrgast2024");
        ShopScreens.click(login.mButtonLogin);
        ShopScreens.run(TicketSyncService.class);
        assertTrue(LoginHelper.isLoggedIn(app));
        List<String> ids = new ArrayList<>();
        for (BaseTicketMeta meta : new TicketMetaDao(app, DatabaseProvider.getInstance(app)).getAllForBackend()) {
            ids.add(meta.getPurchaseId());
        }
        assertEquals(List.of("AVV-240102", "AVV-240101", "AVV-240103"), ids);
        assertTrue(ShopScreens.screen(activity) instanceof TicketListFragment2);
    }
}
