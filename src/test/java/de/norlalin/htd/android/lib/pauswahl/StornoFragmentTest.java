/*
 * Robolectric tests of ticket cancellation. cancel stores a weekly ticket for a fixed uid and
 * opens start code 12. It then confirms cancelling the first listed ticket and returns the text of
 * the result dialog. held checks whether the ticket is still among the active tickets. A ticket
 * the server knows is cancelled and removed, while an unknown one is refused and kept.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HtdTestSupport;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import standin.StandInServer;

import static de.norlalin.htd.android.lib.HtdTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StornoFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** Start code 12 lists the valid tickets; the confirmed one is cancelled by the server or refused. */
    private static String cancel(String ticketId) throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // The uid is set before the activity starts, so the request goes out under this user.
        db.setValue("uid", "01709876543");
        // The ticket's validity ends far in the future, so it counts as active and is listed
        // first.
        db.saveTicket(new Ticket(ticketId, 4711, "Wochenkarte", "2026-03-01T00:00:00", "2099-03-07T23:59:59", "WK"));
        HTDActivity activity = HtdTestSupport.start(12);
        ListView list = HtdTestSupport.list(activity);
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Waits past the dialog that shows the ticket's name until a showing dialog holds a
        // different, non-empty message: the server's result.
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && !HtdTestSupport.dialogText().isEmpty() && !"Wochenkarte".equals(HtdTestSupport.dialogText()));
        return HtdTestSupport.dialogText();
    }

    /**
     * Scans the active tickets for the id and returns false when none matches.
     */
    private static boolean held(String ticketId) {
        for (Object t : DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getActiveTickets()) {
            if (((Ticket) t).getId().equals(ticketId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTicketOfTheStoreIsCancelledAndLeavesTheList() throws Exception {
        assertEquals("Das Ticket wurde storniert.", cancel("T-5002"));
        assertFalse(held("T-5002"));
    }

    @Test
    public void aTicketTheServerDoesNotHoldIsRefusedAndStays() throws Exception {
        assertEquals("Dieses Ticket kann nicht storniert werden.", cancel("T-9999"));
        assertTrue(held("T-9999"));
    }
}
