package de.norlalin.htd.android.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Message2;
import de.norlalin.htd.android.lib.util.DateUtil;
import standin.StandInServer;

import static de.norlalin.htd.android.lib.HtdTestSupport.await;
import static de.norlalin.htd.android.lib.HtdTestSupport.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {
    /**
     * Mobile number that register writes to both stores.
     */
    private static final String MOBILE = "01701234567";

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before the first test of the class, so every test talks to the same running
        // server.
        StandInServer.start();
    }

    /**
     * Writes both registration stores that the tests rely on; commit writes the preference
     * synchronously, so the value is in place before the next step reads it.
     */
    private static void register(Context context) {
        DateUtil.getPreferences(context).edit().putString("REG_MOB", MOBILE).commit();
        DatabaseHelper.getInstance(context).setValue("uid", MOBILE);
    }

    @Test
    public void theNewsAtStartAreNotifiedAndTheNotificationOpensTheMessages() throws Exception {
        // Registers before the activity starts, so the startup check already runs as a registered
        // user.
        register(RuntimeEnvironment.getApplication());
        HTDActivity activity = HtdTestSupport.start(0);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so await polls until the manager holds one
        // under this id.
        await(() -> shadowOf(nm).getNotification(19023406) != null);

        Notification notification = shadowOf(nm).getNotification(19023406);
        assertEquals("2 neue Nachrichten", shadowOf(notification).getContentText().toString());
        // Takes the intent saved in the notification's PendingIntent and hands it to onNewIntent,
        // as a tap would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        activity.onNewIntent(tap);
        // Runs the posted work on the main looper so the screen switch happens before the
        // assertions.
        ShadowLooper.idleMainLooper();

        assertTrue(HtdTestSupport.screen(activity) instanceof MessageListFragment);
        assertEquals(2, list(activity).getAdapter().getCount());
        // Opening the messages has cancelled the notification.
        assertNull(shadowOf(nm).getNotification(19023406));
    }

    @Test
    public void aRegisteredUserSyncsReadsAndDeletesMessages() throws Exception {
        // Not registered yet, so the list shows only the placeholder at position 0.
        HTDActivity activity = HtdTestSupport.start(3);
        ListView list = list(activity);
        // without registration the placeholder's long press asks for the login
        HtdTestSupport.longPress(list, 0);
        assertEquals("Diese Funktion steht erst nach dem Login zur Verfügung.", HtdTestSupport.dialogText());

        register(activity);
        HtdTestSupport.longPress(list, 0);
        // The sync answer arrives asynchronously; after it, the list holds the two server
        // messages.
        await(() -> list.getAdapter().getCount() == 2);
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        assertEquals(1, db.getActiveTickets().size());
        // Measuring and laying out the list creates its child views; getChildAt has no row to
        // return before this.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("Neue Preise", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());

        list.performItemClick(null, 0, 0);
        assertTrue(HtdTestSupport.dialogText().startsWith("Ab dem 1. April"));
        // Confirming the message dialog leaves exactly one message returned by getMessages(true).
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(1, db.getMessages(true).size());

        HtdTestSupport.longPress(list, 1);
        // Deleting the second row leaves one row, and "Neue Preise" is the message that stays.
        HtdTestSupport.choose("Löschen");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Neue Preise", ((Message2) db.getMessages().get(0)).getTitle());
    }
}
