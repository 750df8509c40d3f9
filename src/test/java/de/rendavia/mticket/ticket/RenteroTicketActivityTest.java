/*
 * Tests the ticket screen. The static helper, also used by the widget test, runs a manifest sync,
 * logs the test user in, and runs the ticket sync and the template download so tickets exist. open
 * starts the activity through showTicket, builds it from the started intent, and idles the main
 * looper. The first test reads the header texts, image and Aztec code, the single pager page and
 * its touch handling. It then shifts server time past the ticket's validity and expects an expired
 * dialog that finishes the screen. The second test corrupts a stored signature and expects a
 * refusal dialog and a new download of that ticket.
 */
package de.rendavia.mticket.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.HybridBinarizer;

import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.Ticket2;
import de.rendavia.mticket.services.ServiceRuns;
import de.rendavia.mticket.services.log.LogService;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncServiceTest;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.storage.TicketDao;
import de.rendavia.mticket.storage.TicketStorageHelper;
import de.rendavia.mticket.view.indicator.QrCodeView;
import de.rentero.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RenteroTicketActivityTest {

    private Application app;

    @Before
    public void chooseBackend() throws Exception {
        app = ShopScreens.backend();
    }

    @After
    public void resetServerTime() {
        // The expiry test moves server time 25 hours ahead; this sets it back after each test.
        AppSyncHelper.setServerTimeOffset(app, 0);
    }

    /** anna's tickets synced and their templates downloaded, as the ticket list does it. */
    public static void annasTickets(Application app) {
        ManifestSyncServiceTest.sync(app);
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);
        TicketSyncService.start(app, new ServiceRuns.Results());
        // The sync start queues ResourceService before TicketSyncService, so that intent is taken
        // first.
        ServiceRuns.started(ResourceService.class);
        ServiceRuns.run(TicketSyncService.class, ServiceRuns.started(TicketSyncService.class));
        TicketDownloadService.start(app, new ServiceRuns.Results());
        ServiceRuns.run(TicketDownloadService.class, ServiceRuns.started(TicketDownloadService.class));
        // Taking the LogService intent left by the download keeps it from being the next started
        // service for callers. The signature test's started(TicketDownloadService) would fail on
        // it.
        ServiceRuns.started(LogService.class);
    }

    private ActivityController<RenteroTicketActivity> open(String id) throws Exception {
        RenteroTicketActivity.showTicket(app, id);
        ActivityController<RenteroTicketActivity> screen = Robolectric.buildActivity(RenteroTicketActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void aBoughtTicketShowsHeaderCodeAndPagesUntilItsTemplateExpires() throws Exception {
        annasTickets(app);
        ActivityController<RenteroTicketActivity> screen = open("AVV-240101");
        RenteroTicketActivity activity = screen.get();

        assertEquals("TagesTicket", ((TextView) area(activity, R.id.rentero_ticket_header_top)).getText().toString());
        // Only the prefix is compared, so the validity date after it does not tie the test to a
        // day.
        assertTrue(((TextView) area(activity, R.id.rentero_ticket_header_bottom)).getText().toString().startsWith("gültig bis "));
        assertTrue(((ImageView) area(activity, R.id.rentero_ticket_header_left)).getDrawable() instanceof BitmapDrawable);
        QrCodeView code = (QrCodeView) area(activity, R.id.rentero_ticket_header_right);
        // The code bitmap is the top compound drawable, index 1 in the order left, top, right,
        // bottom.
        Bitmap bitmap = ((BitmapDrawable) code.getCompoundDrawables()[1]).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Pixels are copied into an ARGB array and decoded with ZXing's Aztec reader, so the check
        // covers the encoded content, not just the image.
        String content = new AztecReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text is passed as the assertion message, so a failure shows what the code
        // actually held. It must start with the semicolon-separated record holding the ticket id,
        // 201 and 2.
        assertTrue(content, content.startsWith("AVV1;AVV-240101;201;2;"));

        TicketPager pager = (TicketPager) activity.findViewById(R.id.rentero_ticket_pager);
        // The ticket has one template page, so the adapter counts 1 and child 0 is the WebView
        // holding that page.
        assertEquals(1, pager.getAdapter().getCount());
        WebView page = (WebView) pager.getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Ticket AVV-240101"));
        // the colour of the week from the encrypted colour file
        assertNotEquals(Color.WHITE, shadowOf(page).getBackgroundColor());
        // a tap toggles the brightness, a swipe does not
        touch(page, 1, 1);
        // A tap without movement sets full brightness 1. A move from x 1 to 200 counts as a swipe
        // and leaves it at 1. The next tap turns it back to a negative value, which means the
        // window uses its default brightness.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        touch(page, 1, 200);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        touch(page, 1, 1);
        assertTrue(activity.getWindow().getAttributes().screenBrightness < 0);

        // 25 hours ahead is past the ticket's validity. After pause and resume, the screen shows
        // the expired dialog.
        AppSyncHelper.setServerTimeOffset(app, 25 * 3600000L);
        screen.pause().resume();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ticket_expired), shadowOf(expired).getMessage());
        // Confirming the dialog and idling the looper finishes the activity.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTicketWithABadSignatureIsRefusedAndDownloadedAgain() throws Exception {
        annasTickets(app);
        TicketDao tickets = new TicketDao(app, DatabaseProvider.getInstance(app));
        Ticket2 ticket = tickets.findTicket("AVV-240101", "avv-live");
        String signature = ticket.getMetaSignature();
        // Reversing the stored meta signature keeps its length but makes it fail the check. The
        // ticket is written back so the screen reads the changed copy.
        ticket.setMetaSignature(new StringBuilder(signature).reverse().toString());
        TicketStorageHelper.storeTickets(app, Map.of("AVV-240101", ticket));

        RenteroTicketActivity activity = open("AVV-240101").get();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_ticket_signature_invalid), shadowOf(refused).getMessage());
        // The refusal starts TicketDownloadService for only this ticket id. Running that service
        // restores the original signature.
        Intent download = ServiceRuns.started(TicketDownloadService.class);
        assertEquals(List.of("AVV-240101"), download.getStringArrayListExtra("ticket_ids_to_download"));
        ServiceRuns.run(TicketDownloadService.class, download);
        assertEquals(signature, tickets.findTicket("AVV-240101", "avv-live").getMetaSignature());
        // The neutral button of the refusal dialog also finishes the activity once the looper is
        // idled.
        refused.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** A finger down at x from, moved to x to and lifted there. */
    private static void touch(View page, float from, float to) {
        // Events at 0, 50 and 60 ms, all at y 1. Only x changes, so touch(page, 1, 1) is a tap and
        // touch(page, 1, 200) is a 199 pixel move.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 1, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, to, 1, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, to, 1, 0));
    }

    private static Object area(RenteroTicketActivity activity, int id) {
        // Each header area is a ViewGroup whose first child is the view shown there; callers cast
        // it to TextView, ImageView or QrCodeView.
        return ((ViewGroup) activity.findViewById(id)).getChildAt(0);
    }
}
