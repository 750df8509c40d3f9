/*
 * Robolectric tests for the login screen, each on an app freshly prepared in the @Before method.
 * For user-and-password login, the button click alone does not finish the login: running
 * TicketSyncService delivers the server's answer, which is either a refusal dialog or synced
 * tickets followed by the ticket list. One test stops the activity before the service runs, to
 * check that a refusal arriving meanwhile is still shown after the activity comes back. The
 * web-based login is driven without a browser: signIn fetches the server's pages over HTTP itself
 * and hands the final URL to the web view's client.
 */
package de.rendavia.mticket.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import android.widget.ListView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment2;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.services.ServiceRuns;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rentero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TicketSyncLoginFragmentTest {

    /**
     * Assigned anew before every test, so no state from the previous test's app is reused.
     */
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
        // The answer to the click arrives only once the sync service has run, so every assertion
        // below depends on this call.
        ShopScreens.run(TicketSyncService.class);
        assertFalse(LoginHelper.isLoggedIn(app));
        assertEquals("Benutzername oder Passwort ist falsch.", ShopScreens.dialog());
        // The button is enabled again after the refusal, which is what allows the second attempt
        // below.
        assertTrue(login.mButtonLogin.isEnabled());

        login.mEditTextPassword.setText("Fahrgast2024");
        ShopScreens.click(login.mButtonLogin);
        ShopScreens.run(TicketSyncService.class);
        assertTrue(LoginHelper.isLoggedIn(app));
        assertTrue(RenteroLibrary.hasSyncedTickets());
        List<String> ids = new ArrayList<>();
        // Purchase ids are collected in the order the DAO returns them.
        for (BaseTicketMeta meta : new TicketMetaDao(app, DatabaseProvider.getInstance(app)).getAllForBackend()) {
            ids.add(meta.getPurchaseId());
        }
        // The expected order is the DAO's own order, not a sorted one: 240102 comes before 240101.
        assertEquals(List.of("AVV-240102", "AVV-240101", "AVV-240103"), ids);
        assertTrue(ShopScreens.screen(activity) instanceof TicketListFragment2);
    }

    @Test
    public void aRefusalThatArrivesWhileTheLoginIsStoppedIsShownWhenItComesBack() {
        // The activity is built through Robolectric's controller instead of ShopScreens.open so
        // the test keeps the controller and can drive the lifecycle.
        ActivityController<RenteroActivity> shop = Robolectric.buildActivity(RenteroActivity.class,
                new RenteroIntentBuilder().showLogin().create(app)).setup();
        TicketSyncLoginFragment login = ShopScreens.screen(shop.get());
        login.mEditTextUsername.setText("anna.muster@example.org");
        login.mEditTextPassword.setText("Fahrgast");
        ShopScreens.click(login.mButtonLogin);

        // Pausing and stopping before the run makes the refusal arrive while the screen is not
        // started.
        shop.pause().stop();
        ShopScreens.run(TicketSyncService.class);
        shop.start().resume();
        // Idling after resume lets any delivery held back during the stop run before the dialog is
        // checked.
        ShopScreens.idle();

        assertEquals("Benutzername oder Passwort ist falsch.", ShopScreens.dialog());
        assertTrue(login.mButtonLogin.isEnabled());
    }

    @Test
    public void tappingAHeaderRowOfTheLoginListKeepsTheLogin() {
        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showLogin().create(app));
        ListView list = (ListView) activity.findViewById(R.id.listview);

        // Position 0 of the login list is a header row. Its view is built from the adapter and
        // clicked with its own item id, and the screen must stay unchanged.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        ShopScreens.idle();

        assertTrue(ShopScreens.screen(activity) instanceof TicketSyncLoginFragment);
    }

    @Test
    public void tConnectLoginGoesThroughTheServersPageAndRefusesAWrongPassword() throws Exception {
        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showLogin().create(app));
        // The first attempt uses a wrong password, so the refusal dialog must show and nobody is
        // logged in.
        signIn(activity, "ben.beispiel@example.org", "Linie99bus");
        assertEquals("Benutzername oder Passwort ist falsch.", ShopScreens.dialog());
        assertFalse(LoginHelper.isLoggedIn(app));

        signIn(activity, "ben.beispiel@example.org", "Linie12bus");
        // After the web login, the auth type and the user name are stored separately from the
        // user-and-password path.
        assertEquals(MobileShopAuthType.TCONNECT, LoginHelper.getAuthType(app));
        assertEquals("ben.beispiel@example.org", LoginHelper.getTconnectUsername(app));
        assertTrue(ShopScreens.screen(activity) instanceof TicketListFragment2);
        // The web login does not sync on its own here, so the test starts and runs the service
        // before reading purchases.
        TicketSyncService.start(app, new ServiceRuns.Results());
        ShopScreens.run(TicketSyncService.class);
        assertEquals("AVV-240201", new TicketMetaDao(app, DatabaseProvider.getInstance(app)).getAllForBackend().get(0).getPurchaseId());
    }

    /** Plays the web view's part on the server's login page: its form, then the done URL. */
    private static void signIn(RenteroActivity activity, String user, String password) throws Exception {
        ShopScreens.clickRow(activity.findViewById(R.id.rentero_content), "T-Connect Login");
        WebView web = ShopScreens.find(activity.findViewById(R.id.rentero_content), WebView.class, w -> true);
        // The shadow web view records the URL it was told to load instead of fetching it, so the
        // page is read here over HTTP.
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(read(page).contains("<form action=\"login\""));
        // The form submit is imitated by swapping "auth?" for "login?" in the same query URL and
        // appending the credentials. Only the user name is URL-encoded, and the password is
        // appended as is.
        String answer = read(page.replace("auth?", "login?") + "&username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password);
        // The done URL is the text between the first href=" (six characters, hence +6) and the
        // last double quote. For example, <a href="abc"> yields abc.
        String done = answer.substring(answer.indexOf("href=\"") + 6, answer.lastIndexOf('"'));
        // Handing the URL to shouldOverrideUrlLoading imitates the web view navigating there, and
        // the app's client completes or refuses the login from it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done);
        ShopScreens.idle();
    }

    private static String read(String url) throws Exception {
        // The stream is closed by try-with-resources, and the whole body is decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
