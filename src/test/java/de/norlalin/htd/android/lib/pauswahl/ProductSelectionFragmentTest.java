/*
 * Robolectric tests of the ticket purchase flow in region 4711, started through the region search
 * "musterst". Each test opens the purchase menu on the product list. chooseDayTicket walks from
 * the day ticket through the date picker and the zone search to the payment choice. The tests
 * check the price and the stored selection, the top sellers at a position and after a rotation,
 * the expired entitlement dialog, and the two payment paths: the refused mobile billing and the
 * card payment page.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.CcdFragment;
import de.norlalin.htd.android.lib.EntitlementFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HtdTestSupport;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.pauswahl.obj.Selection;
import de.norlalin.htd.android.lib.ui.MnoFragment;
import de.norlalin.htd.android.lib.ui.SelectPaymentFragment;
import de.norlalin.htd.android.lib.util.DateUtil;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductSelectionFragmentTest {
    private HTDActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void openPurchase() throws Exception {
        // Starts the activity with the region found by this search already active.
        activity = HtdTestSupport.startIn("musterst");
        activity.performMenuAction(R.id.btn_TicketKauf);
        ShadowLooper.idleMainLooper();
        assertTrue(HtdTestSupport.screen(activity) instanceof ProductSelectionFragment);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.main_listview);
    }

    /**
     * Builds the adapter items' toString values, so whole lists can be compared as one string.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            rows.add(list().getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /** Day ticket: the date, then the start zone, then the payment choice. */
    private void chooseDayTicket() throws Exception {
        assertEquals("[Topseller in der Nähe, Einzelfahrt, Tageskarte, YoungTicketPLUS]", rows().toString());
        // Position 2 is the day ticket in the order asserted just above.
        list().performItemClick(null, 2, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(HtdTestSupport.screen(activity) instanceof DateTimePickerFragment);
        ((DatePicker) activity.findViewById(R.id.datepick_htd1)).updateDate(2031, Calendar.MARCH, 14);
        // Confirms the picked date and moves on to the zone screen.
        activity.findViewById(R.id.dialog_button1).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(HtdTestSupport.screen(activity) instanceof ZoneFragment);
        ((EditText) activity.findViewById(R.id.frag_list_edittext)).setText("markt");
        activity.findViewById(R.id.btn_suche).performClick();
        HtdTestSupport.await(() -> list().getAdapter().getCount() == 2);
        assertEquals("[Markt, Marktplatz Nord]", rows().toString());
        // Position 1 is "Marktplatz Nord", the second of the two matches.
        list().performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choosingAProductWithADateAndAZoneReachesThePaymentChoiceWithThePrice() throws Exception {
        chooseDayTicket();

        assertTrue(HtdTestSupport.screen(activity) instanceof SelectPaymentFragment);
        TextView price = (TextView) activity.findViewById(R.id.htd_frag_selectpayment_price);
        assertEquals("Preis: 7,50 EUR", price.getText().toString());
        // The purchase flow records the current choice in AppHelper's shared Selection.
        Selection selection = AppHelper.getSelection();
        assertEquals("Marktplatz Nord", selection.getStart().getName());
        // Index 6 of the selection's values holds the chosen day in milliseconds; its year and day
        // match the date picked above.
        Calendar from = DateUtil.fromMillis(selection.values[6]);
        assertEquals(2031, from.get(Calendar.YEAR));
        assertEquals(14, from.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void topSellersAreThoseOfTheAreasAtThePosition() throws Exception {
        HtdTestSupport.placeAt(activity, 50.795, 6.120);

        // Row 0 is the top seller entry.
        list().performItemClick(null, 0, 0);
        HtdTestSupport.await(() -> HtdTestSupport.screen(activity) instanceof TopsellerListFragment);
        // inside the harbour area (quality 1) and at the edge of the inner city (quality 2)
        assertEquals("[Einzelfahrt Hafen, Einzelfahrt Stadtrand]", rows().toString());
    }

    @Test
    public void theTopSellersSurviveARotation() throws Exception {
        HtdTestSupport.placeAt(activity, 50.795, 6.120);
        list().performItemClick(null, 0, 0);
        HtdTestSupport.await(() -> HtdTestSupport.screen(activity) instanceof TopsellerListFragment);

        // recreate simulates a rotation and builds a new activity instance.
        activity.recreate();
        ShadowLooper.idleMainLooper();
        // The new instance is found as the resumed activity; it must be a different object that
        // still shows the top seller list.
        HTDActivity rotated = (HTDActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(rotated != activity && HtdTestSupport.screen(rotated) instanceof TopsellerListFragment);
    }

    @Test
    public void anExpiredEntitlementShowsItsDialog() throws Exception {
        DatabaseHelper.getInstance(activity).setValue("uid", "htd-expired");
        // Row 3 is YoungTicketPLUS, the product that needs the entitlement.
        list().performItemClick(null, 3, 0);
        // Skips the progress dialog that shows while the request runs.
        HtdTestSupport.await(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Dein Nachweis ist abgelaufen.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to the entitlement screen.
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(HtdTestSupport.screen(activity) instanceof EntitlementFragment);
    }

    @Test
    public void thePaymentChoiceEndsAtTheBillingRefusal() throws Exception {
        // Stores a registered mobile number before the flow, so the billing choice below runs as a
        // registered user.
        DateUtil.getPreferences(activity).edit().putString("REG_MOB", "01701234567").commit();
        chooseDayTicket();

        activity.findViewById(R.id.htd_frag_selectpayment_mno_btn).performClick();
        // Waits for both the screen switch and the refusal row, which arrives asynchronously.
        HtdTestSupport.await(() -> HtdTestSupport.screen(activity) instanceof MnoFragment
                && rows().toString().contains("nicht bezahlt"));
        assertEquals("[Die Zahlung über die Mobilfunkrechnung wurde nicht bestätigt: Tageskarte (7,50 EUR) ist nicht bezahlt.]",
                rows().toString());

        // Back returns to the payment choice, where the card button is tried next.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.htd_frag_selectpayment_ccd_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(HtdTestSupport.screen(activity) instanceof CcdFragment);
        WebView page = (WebView) activity.findViewById(R.id.webView1);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://localhost:8780/htd/portals/payment?kvp=4711&ticket="));
    }
}
