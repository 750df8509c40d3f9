/*
 * Drives the ticketing part of the sidebar activity under Robolectric: the ticket list reached
 * from a picked trip, product detail, sign-in on the orders tab, the detail of an order, and
 * purchases paid from credit or refused at payment. Tests reach these screens either through a
 * trip, by saving Origin and Destination and opening its fares, or through openTicketing, which
 * restarts the activity and selects a tab; sign-in always goes through the latest dialog via
 * enterLogin. Because the same ids appear on several screens, views, withText and texts search
 * only the visible part of a tree, depth first, and find views by the start of their text.
 * waitFor, start and choose come from the other screen tests.
 */
package com.ixvatro.MdvCompanion.fragments;

import static com.ixvatro.AVVCompanion.AVVSidebarActivityTest.choose;
import static com.ixvatro.AVVCompanion.AVVSidebarActivityTest.start;
import static com.ixvatro.MdvCompanion.fragments.JourneyScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvatro.AVVCompanion.AVVSidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingOrderView;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingProductOverviewView;
import com.ixvatro.efa.ui.views.ticket.TicketView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MentzTicketingTest
{
    /**
     * Replaced on each call to openTicketing, so views found earlier belong to an older activity.
     */
    private AVVSidebarActivity host;

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Before
    public void clearGlobalValues()
    {
        // The singleton store outlives each test; removing these keys keeps one test's stops, trip
        // or tickets from reaching the next.
        for (String key : new String[] {"Origin", "Destination", "SelectedTrip", "Tickets", "Origin_MentzTicketing"})
        {
            GlobalDataManager.getInstance().removeGlobalValue(key);
        }
    }

    @Test
    public void aPickedTripListsItsTicketsInTicketListOrderAndOpensTheirProduct() throws Exception
    {
        GlobalDataManager.getInstance().saveGlobalValue("Origin", new Odv(Odv.TYPE_ODV_STOP, "2000103", "Moritzplatz"));
        GlobalDataManager.getInstance().saveGlobalValue("Destination", new Odv(Odv.TYPE_ODV_STOP, "2000102", "Königsplatz"));
        host = start();
        // The trip list fills asynchronously; clicking its first row selects that trip before its
        // fares are opened.
        waitFor(() -> ((ViewGroup) host.findViewById(R.id.trip_list)).getChildCount() > 0);
        ((ViewGroup) host.findViewById(R.id.trip_list)).getChildAt(0).performClick();
        // withText matches by prefix, so the first visible TextView in the list starting with
        // "Fahrpreise" is clicked to open the ticket list.
        withText(host.findViewById(R.id.trip_list), TextView.class, "Fahrpreise").performClick();
        waitFor(() -> !views(host.findViewById(R.id.ticket_list_content), TicketView.class).isEmpty());

        List<String> shown = new ArrayList<>();
        ViewGroup content = (ViewGroup) host.findViewById(R.id.ticket_list_content);
        // The list mixes TicketView rows with plain TextView headings; each child adds either its
        // ticket's name or its heading text.
        for (int i = 0; i < content.getChildCount(); i++)
        {
            View row = content.getChildAt(i);
            shown.add(row instanceof TicketView ? ((TicketView) row).getTicket().getName() : ((TextView) row).getText().toString());
        }
        // Headings and tickets interleave, so index 0 is the "Erwachsene" heading, 1 the
        // Kurzstrecke ticket and 2 the Tagesticket, the indexes clicked below.
        assertEquals(Arrays.asList("Erwachsene", "Kurzstrecke", "Tagesticket", "Kinder", "Kurzstrecke Kind"), shown);

        // The product opened from a ticket keeps the trip's context: the single-trip product shows
        // the trip's start stop and has the ticket's variant already checked.
        content.getChildAt(1).performClick();
        idle();
        View product = host.findViewById(R.id.product_scroller);
        assertTrue(texts(product), texts(product).contains("Einzelfahrt\n"));
        assertTrue(texts(product), texts(product).contains("Starthaltestelle: Moritzplatz"));
        assertTrue(withText(product, RadioButton.class, "Kurzstrecke").isChecked());

        // Back returns to the ticket list, whose content view is looked up again from host rather
        // than reused.
        host.onBackPressed();
        idle();
        ((ViewGroup) host.findViewById(R.id.ticket_list_content)).getChildAt(2).performClick();
        idle();
        host.findViewById(R.id.mentzticketing_add_to_cart).performClick();
        idle();
        String confirmed = texts(host.findViewById(R.id.content_frame));
        // The Tagesticket reaches the cart without a start-stop line, unlike the single-trip
        // product above.
        assertTrue(confirmed, confirmed.startsWith("Tagesticket") && !confirmed.contains("Starthaltestelle"));
    }

    @Test
    public void signingInShowsTheOrderListWithTheCredit() throws Exception
    {
        // Valid credentials; the order list counts as loaded once it holds an order view.
        signInOnOrderTab("anna.berg", "Fahrt2025");
        waitFor(() -> !views(host.findViewById(R.id.order_list), MentzTicketingOrderView.class).isEmpty());

        String shown = texts(host.findViewById(R.id.order_list));
        // The credit line comes first, then the earlier tickets with their validity.
        assertTrue(shown, shown.startsWith("Ihr Guthaben: 3 Streifen\n"));
        assertTrue(shown, shown.contains("Frühere Tickets\nEinzelfahrt 2 Zonen\nGültig bis 01.03.2025 11:00\n"));
        // After sign-in the tab's login layout is gone.
        assertEquals(View.GONE, host.findViewById(R.id.loginLayout).getVisibility());
    }

    @Test
    public void aWrongPasswordShowsTheSignInError() throws Exception
    {
        signInOnOrderTab("anna.berg", "Falsch123");
        // The error view belongs to the login dialog, which stays open after the refusal.
        TextView error = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message);
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        assertEquals("Benutzername oder Passwort ist falsch.", error.getText().toString());
        // The login button is enabled again so sign-in can be retried, and the tab still shows its
        // login layout.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).isEnabled());
        assertEquals(View.VISIBLE, host.findViewById(R.id.loginLayout).getVisibility());
    }

    @Test
    public void theDetailOfAnExpiredTicketHidesItsCode() throws Exception
    {
        signInOnOrderTab("anna.berg", "Fahrt2025");
        waitFor(() -> !views(host.findViewById(R.id.order_list), MentzTicketingOrderView.class).isEmpty());
        // The first order view is an expired ticket; its barcode is non-null in the data, so the
        // hidden qrcode in the detail comes from the expiry and not from a missing code.
        MentzTicketingOrderView expired = views(host.findViewById(R.id.order_list), MentzTicketingOrderView.class).get(0);
        assertNotNull(expired.getOrder().getBarcode());
        expired.performClick();
        idle();

        assertEquals("Einzelfahrt 2 Zonen", ((TextView) host.findViewById(R.id.productname)).getText().toString());
        assertEquals("Starthaltestelle: Haunstetten West", ((TextView) host.findViewById(R.id.locationinfo_stop)).getText().toString());
        assertEquals(View.GONE, host.findViewById(R.id.qrcode).getVisibility());
    }

    @Test
    public void aTicketBoughtWithEnoughCreditIsActiveInTheOrdersWithItsBarcode() throws Exception
    {
        // Once signed in, the purchase button changes from signing in to paying with credit; this
        // variant needs one unit.
        Button purchase = confirmStreifenkarte("Kurzstrecke", "berta.lang", "Bus4711");
        waitFor(() -> purchase.getText().toString().equals("Mit Guthaben bezahlen"));
        assertEquals("Benötigtes Guthaben: 1", ((TextView) host.findViewById(R.id.requiredcredits_textview)).getText().toString());
        // The terms checkbox is ticked before buying.
        host.findViewById(R.id.agb_checkbox).performClick();
        purchase.performClick();
        waitFor(() -> texts(host.findViewById(R.id.order_list)).contains("Streifenkarte Kurzstrecke"));

        String shown = texts(host.findViewById(R.id.order_list));
        // After the purchase the list starts with the credit, then the valid-tickets heading with
        // the new ticket first under it.
        assertTrue(shown, shown.startsWith("Ihr Guthaben: 5 Streifen\nGültige Tickets\nStreifenkarte Kurzstrecke\n"));
        MentzTicketingPurchasedTicket bought = views(host.findViewById(R.id.order_list), MentzTicketingOrderView.class).get(0).getOrder();
        assertTrue(bought.isValid());
        assertNotNull(bought.getBarcode());
    }

    @Test
    public void aPurchaseWithoutEnoughCreditAndUnpaidLogPayIsRefused() throws Exception
    {
        // This account has credit 1, below what the 3-zone variant needs, and pays by direct debit
        // ("Lastschrift").
        Button purchase = confirmStreifenkarte("3 Zonen", "carl.huber", "Tram1234");
        waitFor(() -> host.findViewById(R.id.creditinfo_layout).getVisibility() == View.VISIBLE);
        assertEquals("Ihr Guthaben: 1", ((TextView) host.findViewById(R.id.usercredits_textview)).getText().toString());
        assertEquals("Lastschrift", ((TextView) host.findViewById(R.id.paymentmethod_label)).getText().toString());
        host.findViewById(R.id.agb_checkbox).performClick();
        purchase.performClick();
        // The refusal arrives as a dialog whose texts name the payment service.
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("LogPay"));

        // The refusal states the amount, 9,00 €, and the purchase button is usable again.
        assertEquals("LogPay hat die Zahlung über 9,00 € abgelehnt.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(purchase.isEnabled());
        // A fresh manager reads the account state: credit still 1 under "STREIFEN" and no
        // purchased tickets, so the refused purchase changed nothing.
        MentzTicketingManager manager = new MentzTicketingManager(host);
        assertEquals(Integer.valueOf(1), manager.getUserCredits().get("STREIFEN"));
        assertTrue(manager.getPurchasedTickets().isEmpty());
    }

    /** Opens the Streifenkarte from the product tab, adds the variant to the cart and signs in on the confirmation. */
    private Button confirmStreifenkarte(String variant, String user, String password) throws Exception
    {
        // Tab 0 holds the products. Before anyone signs in, the cart's purchase button reads
        // "Anmelden" and opens the login dialog; the button is returned so the caller can wait for
        // its label to change after sign-in.
        openTicketing(0);
        waitFor(() -> !views(host.findViewById(R.id.product_list_scroller), MentzTicketingProductOverviewView.class).isEmpty());
        withText(host.findViewById(R.id.product_list_scroller), MentzTicketingProductOverviewView.class, "Streifenkarte").performClick();
        idle();
        withText(host.findViewById(R.id.product_scroller), RadioButton.class, variant).performClick();
        host.findViewById(R.id.mentzticketing_add_to_cart).performClick();
        idle();
        Button purchase = (Button) host.findViewById(R.id.purchase_button);
        assertEquals("Anmelden", purchase.getText().toString());
        purchase.performClick();
        idle();
        enterLogin(user, password);
        return purchase;
    }

    private void openTicketing(int tab)
    {
        // Starts a new activity on each call, then opens the ticketing page and selects the tab at
        // the given index.
        host = start();
        choose(host, "Sidebar.MentzTicketing");
        ((TabLayout) host.findViewById(R.id.ticketing_tab_bar)).getTabAt(tab).select();
        idle();
    }

    private void signInOnOrderTab(String user, String password)
    {
        openTicketing(1);
        // The tab's login button opens the dialog that enterLogin fills.
        host.findViewById(R.id.loginButton).performClick();
        idle();
        enterLogin(user, password);
    }

    private static void enterLogin(String user, String password)
    {
        // Acts on the most recently shown dialog, so it must run right after the login dialog
        // opens and before any other dialog appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.input_password)).setText(password);
        dialog.findViewById(R.id.btn_login).performClick();
    }

    private static void idle()
    {
        // Runs only tasks already due; unlike waitFor it neither sleeps nor moves the clock, so it
        // suits clicks whose effect is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown views of this type in the tree, in order. */
    private static <T extends View> List<T> views(View root, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        // A root that is not VISIBLE hides its whole subtree, so a view with a reused id on a
        // hidden page is skipped.
        if (root != null && root.getVisibility() == View.VISIBLE)
        {
            if (type.isInstance(root))
            {
                found.add(type.cast(root));
            }
            // Preorder: a matching parent is added before its children, so with T = View a layout
            // holding two TextViews gives the layout first, then each TextView in child order.
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first shown view of this type whose texts begin with the text. */
    private static <T extends View> T withText(View root, Class<T> type, String text)
    {
        for (T view : views(root, type))
        {
            // texts of a view holds its own text and that of every visible descendant, so a
            // product overview matches when its first text line begins with the text.
            if (texts(view).startsWith(text))
            {
                return view;
            }
        }
        // The message lists every visible text under root to show what was there instead.
        throw new AssertionError("no " + type.getSimpleName() + " " + text + " in " + texts(root));
    }

    /** The shown texts of the tree, one a line. */
    private static String texts(View root)
    {
        StringBuilder all = new StringBuilder();
        for (TextView text : views(root, TextView.class))
        {
            // Buttons and radio buttons are TextViews, so their labels appear here too, one per
            // line.
            all.append(text.getText()).append('\n');
        }
        return all.toString();
    }
}
