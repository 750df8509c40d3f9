/*
 * Checks the connector start functions 11, 31, 60, 80 and 99. Each call builds the activity from
 * an intent carrying the function and its extra, lets Robolectric run it through setup, and reads
 * the result code from the intent the activity finishes with. Most tests exercise a successful
 * case and then a refused one. They also check side effects in the database, the shared
 * preferences, the notifications or the server's list of answered processes. connect and result
 * are the shared path for most calls, and the server is started once for the class.
 */
package de.norlalin.htd.android.lib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.RegionManager;
import standin.HtdServer;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another app starts HTDActivity with a start function and gets result 1 (done) or 2 (refused). */
@RunWith(RobolectricTestRunner.class)
public class ExternalConnectorTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Adds at most one extra, and its type decides the putExtra overload. A String stays a String,
     * any other non-null value is cast to Integer (a Long would throw ClassCastException), and
     * null adds nothing. The activity must have finished during setup, which is why its result
     * intent can be read at once.
     */
    private static Intent connect(int function, String key, Object value) {
        Intent intent = new Intent(app(), HTDActivity.class).putExtra("startFunction", function);
        if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else if (value != null) {
            intent.putExtra(key, (Integer) value);
        }
        HTDActivity activity = Robolectric.buildActivity(HTDActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    private static int result(Intent answer) {
        // Reads the result extra; 0 means it is missing, which matches neither 1 nor 2 and so
        // fails the assertions.
        return answer.getIntExtra("result", 0);
    }

    @Test
    public void code11SavesAHandedOverTicket() throws Exception {
        // Takes the server's list of answered process names before the start, so the confirmation
        // sent later can be awaited in it.
        List<String> answered = StandInServer.<HtdServer>part("/htd/").answered();
        String xml = "<tickets><ticket id=\"T-77\" kvpId=\"4711\" title=\"Einzelfahrt\" validFrom=\"2026-03-02T08:00:00\""
                + " validUntil=\"2099-03-02T09:30:00\">EZ 4711</ticket></tickets>";
        // The ticket XML is passed Base64-encoded from UTF-8 bytes with the confirm flag set; its
        // validUntil lies far ahead, so the ticket counts as active.
        Intent intent = new Intent(app(), HTDActivity.class).putExtra("startFunction", 11).putExtra("confirmTicket", true)
                .putExtra("ticketkaufResponse", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        HTDActivity activity = Robolectric.buildActivity(HTDActivity.class, intent).setup().get();

        assertEquals(1, result(shadowOf(activity).getResultIntent()));
        // The saved ticket must be the first active ticket and keep the id from the XML.
        Ticket ticket = (Ticket) DatabaseHelper.getInstance(app()).getActiveTickets().get(0);
        assertEquals("T-77", ticket.getId());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Saving the ticket also posts a notification under this id.
        assertNotNull(shadowOf(nm).getNotification(19690206));
        // The confirmation to the server runs in the background, so the test waits until the
        // server has answered that process.
        HtdTestSupport.await(() -> answered.contains("generic.TicketBestaetigungProzess"));

        // This other Base64 payload is refused with 2, and connect also checks that the activity
        // finished.
        assertEquals(2, result(connect(11, "ticketkaufResponse", "bm9jaCBrZWluIFRpY2tldA==")));
    }

    @Test
    public void code31ActivatesAFavourite() {
        // addFavorite returns the new row id; function 31 accepts it as an Integer extra and
        // refuses the next id, for which no favourite exists in this test.
        long id = DatabaseHelper.getInstance(app()).addFavorite(4, 4711, "Markt", "1001:Markt", "");
        assertEquals(1, result(connect(31, "favorit", (int) id)));
        assertEquals(2, result(connect(31, "favorit", (int) id + 1)));
    }

    @Test
    public void code60ReturnsTheFavourites() {
        // With no favourites saved, function 60 answers 2. With one saved it answers 1 and lists
        // each favourite as its id, the first two numbers given to addFavorite and its title,
        // joined by '#'; id 1 would give "1#4#4711#Markt".
        assertEquals(2, result(connect(60, null, null)));
        long id = DatabaseHelper.getInstance(app()).addFavorite(4, 4711, "Markt", "1001:Markt", "");
        Intent answer = connect(60, null, null);
        assertEquals(1, result(answer));
        assertEquals(Arrays.asList(id + "#4#4711#Markt"), answer.getStringArrayListExtra("favoriten"));
    }

    @Test
    public void code80WipesAllButTheRegion() {
        DatabaseHelper.getInstance(app()).addFavorite(4, 4711, "Markt", "1001:Markt", "");
        // Stores a region under ACTIVE_KVP and a PIN, so the wipe can be seen to remove the PIN
        // but keep the region.
        DateUtil.getPreferences(app()).edit().putInt("ACTIVE_KVP", 4711).putString("STORED_PIN", "1234").commit();
        assertEquals(1, result(connect(80, null, null)));
        assertTrue(DatabaseHelper.getInstance(app()).getFavorites().isEmpty());
        assertEquals("", DateUtil.getPreferences(app()).getString("STORED_PIN", ""));
        // -1 is only the default; reading 4711 shows that the region key survived the wipe.
        assertEquals(4711, DateUtil.getPreferences(app()).getInt("ACTIVE_KVP", -1));
    }

    @Test
    public void code99UnlocksTheAccount() {
        // Function 99 takes the msisdn and pin extras. On success the msisdn is stored as the uid
        // value, and the message is set while the error message stays empty.
        Intent intent = new Intent(app(), HTDActivity.class).putExtra("startFunction", 99)
                .putExtra("msisdn", "01705550000").putExtra("pin", "2468");
        HTDActivity activity = Robolectric.buildActivity(HTDActivity.class, intent).setup().get();
        assertEquals(1, result(shadowOf(activity).getResultIntent()));
        assertEquals("01705550000", DatabaseHelper.getInstance(app()).getValue("uid"));
        assertEquals("", RegionManager.getErrorMessage());
        assertEquals("Das Konto ist freigeschaltet.", RegionManager.getMessage());

        // Without the pin extra, the same function is refused.
        assertEquals(2, result(connect(99, "msisdn", "01705550000")));
    }
}
