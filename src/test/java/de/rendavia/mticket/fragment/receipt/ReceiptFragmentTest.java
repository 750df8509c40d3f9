/*
 * Robolectric test of the receipt screen opened for one synced purchase. After login and a ticket
 * sync, pressing continue without choosing anything queues a download. The test reads that
 * download from the shadow DownloadManager and checks its URL and Basic Authorization header.
 * Choosing email then shows the account's address, and continuing confirms the mailing in a dialog
 * and leaves the receipt screen.
 */
package de.rendavia.mticket.fragment.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.util.Base64;
import android.util.Pair;
import android.widget.TextView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.services.ServiceRuns;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFragmentTest {

    @Test
    public void aReceiptGoesByMailOrDownloadsWithTheManifestsLogin() throws Exception {
        Application app = ShopScreens.prepare();
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);
        TicketSyncService.start(app, new ServiceRuns.Results());
        // The receipt intent names a purchase id, so the ticket sync must have stored that
        // purchase before the screen opens.
        ShopScreens.run(TicketSyncService.class);

        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().requestReceipt("AVV-240101").create(app));
        ShopScreens.click(activity.findViewById(R.id.btn_continue));
        // Request 0 is the first download queued with the system DownloadManager.
        ShadowDownloadManager.ShadowRequest download = shadowOf((DownloadManager.Request) shadowOf(
                (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        assertEquals("http://localhost:8780/rentero/avv-live/receipts/AVV-240101.pdf", download.getUri().toString());
        // The header must be "Basic " followed by the Base64 of user:password. NO_WRAP keeps the
        // encoding free of line breaks, as an HTTP header needs.
        assertTrue(download.getRequestHeaders().contains(Pair.create("Authorization",
                "Basic " + Base64.encodeToString("avv-app:Res-7pQ2vL9x".getBytes(), Base64.NO_WRAP))));
        // A download keeps the receipt screen open, while the email path below leaves it.
        assertTrue(ShopScreens.screen(activity) instanceof ReceiptFragment);

        ShopScreens.click(activity.findViewById(R.id.rad_email));
        assertEquals("anna.muster@example.org", ((TextView) activity.findViewById(R.id.tv_email)).getText().toString());
        ShopScreens.click(activity.findViewById(R.id.btn_continue));
        assertEquals("Die Quittung zum Kauf AVV-240101 wurde an anna.muster@example.org geschickt.", ShopScreens.dialog());
        assertTrue(!(ShopScreens.screen(activity) instanceof ReceiptFragment));
    }
}
