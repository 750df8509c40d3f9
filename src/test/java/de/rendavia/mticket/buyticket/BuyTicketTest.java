/*
 * Drives purchases through the shop's screens against the StandInServer: product pricing,
 * favourites, paid, anonymous and unpaid purchases, adding and removing a payment method, and
 * vouchers. Before each test the backend is chosen. Each test then opens the shop from the sidebar
 * and walks the screens with the ShopScreens helpers. It waits on the fragment type or on shown
 * text, because requests finish on later main-looper turns. The private helpers build on each
 * other: start, then openProduct, then logIn and openSummary. After each test the "/pay/" part is
 * set unpaid again and the activity is destroyed.
 */
package de.rendavia.mticket.buyticket;

import static de.rendavia.mticket.ShopScreens.action;
import static de.rendavia.mticket.ShopScreens.await;
import static de.rendavia.mticket.ShopScreens.clickRow;
import static de.rendavia.mticket.ShopScreens.find;
import static de.rendavia.mticket.ShopScreens.screen;
import static de.rendavia.mticket.ShopScreens.text;
import static de.rendavia.mticket.ShopScreens.dialog;
import static de.rendavia.mticket.ShopScreens.followPaymentPage;
import static de.rendavia.mticket.ShopScreens.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.buyticket.voucher.ProductVoucherFragment;
import de.rendavia.mticket.fragment.login.purchase.LoginForPurchaseFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment2;
import de.rendavia.mticket.fragment.webview.done.DoneUrlFragment;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.view.FieldItemView;
import de.rentero.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.ShopPayments;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BuyTicketTest {

    /**
     * The application from backend(), used to read the stored tickets.
     */
    private Application app;
    /**
     * Kept so that unpaid() can pause, stop and destroy the shop that start() opened.
     */
    private ActivityController<RenteroActivity> controller;
    private RenteroActivity activity;

    /**
     * Runs before every test, so each one starts with the backend chosen and the listener lists
     * cleared.
     */
    @Before
    public void chooseBackend() throws Exception {
        app = ShopScreens.backend();
    }

    /** The shop opened from the sidebar, which syncs the catalogue. */
    private void start() throws Exception {
        controller = ShopScreens.openShop();
        activity = controller.get();
    }

    /** From the ticket list's buy button to the form of the product, priced. */
    private void openProduct(String name) throws Exception {
        // start() syncs the catalogue, so the product rows exist before the buy button is tapped.
        start();
        // On the ticket list the action button is the buy button; action() asserts that it is
        // enabled before clicking.
        action(activity);
        clickRow(activity.findViewById(R.id.rentero_content), name);
        // The price is waited for as well as the screen, because it is filled in later; a comma
        // marks a formatted amount such as "2,60".
        await(() -> screen(activity) instanceof ProductFragment && price().contains(","));
    }

    /** The product's continue button and the login for the purchase. */
    private void logIn(String user, String password) throws Exception {
        // No idle follows this click; the await below turns the looper until the login screen is
        // in place.
        activity.findViewById(R.id.btn_continue).performClick();
        await(() -> screen(activity) instanceof LoginForPurchaseFragment);
        ((EditText) activity.findViewById(R.id.tv_username)).setText(user);
        ((EditText) activity.findViewById(R.id.tv_password)).setText(password);
        // Left unidled on purpose; callers wait for the screen that follows the login, which is
        // the summary for one customer and the payment list for another.
        activity.findViewById(R.id.btn_login).performClick();
    }

    /** On to the summary, as a customer with a default payment method. */
    private void openSummary(String product) throws Exception {
        openProduct(product);
        logIn("clara.kauf@example.org", "Bahnfahrt2024");
        // Waiting for the enabled button as well keeps action()'s enabled assertion from failing
        // on a summary that is still loading.
        await(() -> screen(activity) instanceof SummaryFragment && activity.findViewById(R.id.rentero_action_button).isEnabled());
    }

    private static ShopPayments payments() {
        // The StandInServer part mounted at "/pay/", whose paid flag the tests set.
        return StandInServer.part("/pay/");
    }

    /** Unpaid again, and the screens stopped, so that no listener of theirs stays registered. */
    @After
    public void unpaid() {
        // Reset after every test, so a test that sets it paid has no effect on the next one.
        payments().setPaid(false);
        controller.pause().stop().destroy();
    }

    private String price() {
        // Reads the navigation bar's price line, for example "Preis: 2,60 €" with a no-break space
        // before the euro sign.
        return ((TextView) activity.findViewById(R.id.rentero_navigation_price)).getText().toString();
    }

    @Test
    public void aChangedZoneChangesThePrice() throws Exception {
        openProduct("EinzelTicket");
        assertEquals("Preis: 2,60\u00a0€", price());

        // The first child of the zones field opens a choice dialog, which is read just below as
        // the latest dialog.
        find(activity.findViewById(R.id.rentero_product_inflation_area), FieldItemView.class,
                f -> f.getElement().getName().equals("zones")).getChildAt(0).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks position 2, the third option; once recalculated, the price rises from 2,60 to
        // 4,80.
        options.performItemClick(null, 2, 2);
        await(() -> price().contains("4,80"));
    }

    @Test
    public void anOpenedFavouriteOffersSavingItUnderATitleOfItsOwn() throws Exception {
        openProduct("EinzelTicket");
        shadowOf(activity).clickMenuItem(R.id.action_favorite_add);
        // The favourite is saved through the dialog's positive button; an idle follows because
        // performClick alone does not run the posted work.
        ShopScreens.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Going back shows a list; a count of 1 means the saved favourite is its only row, and
        // that row is then opened.
        activity.onBackPressed();
        await(() -> activity.findViewById(R.id.listview) != null && ((ListView) activity.findViewById(R.id.listview)).getCount() == 1);
        ((ListView) activity.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        await(() -> screen(activity) instanceof ProductFragment);

        // the options menu as the action bar builds it
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.rentero_content)).getMenu();
        // Calls onCreatePanelMenu and then onPreparePanel, the order Android uses, so the
        // assertions read the menu as prepared.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertEquals("Als Favorit speichern", menu.findItem(R.id.action_favorite_add).getTitle().toString());
        // For an opened favourite, "Favorit aktualisieren" is offered next to "Als Favorit
        // speichern".
        assertTrue(menu.findItem(R.id.action_favorite_save).isVisible());
        assertEquals("Favorit aktualisieren", menu.findItem(R.id.action_favorite_save).getTitle().toString());
    }

    @Test
    public void aPaidPurchaseStoresTheTicketAndTellsThePurchaseListeners() throws Exception {
        payments().setPaid(true);
        List<String> told = new ArrayList<>();
        // Records each callback in order, so the check after the finally block can require exactly
        // one "finished" and no "interrupted".
        RenteroLibraryPurchaseEventListener listener = new RenteroLibraryPurchaseEventListener() {
            @Override
            public void onPurchaseFinished() {
                told.add("finished");
            }

            @Override
            public void onPurchaseInterrupted() {
                told.add("interrupted");
            }
        };
        // Removed in finally, so a failing step cannot leave this listener registered.
        RenteroLibrary.addLibraryEventListener(listener);
        try {
            openSummary("EinzelTicket");
            assertEquals("Gesamt", text(activity.findViewById(R.id.rentero_summary_inflation_area), "Gesamt").getText().toString());
            action(activity);
            // The summary's action opens the payment page in DoneUrlFragment's web view;
            // followPaymentPage then hands the page's 302 redirect to that view's client.
            await(() -> screen(activity) instanceof DoneUrlFragment);
            followPaymentPage(activity);
            await(() -> screen(activity) instanceof TicketListFragment2);
        } finally {
            RenteroLibrary.removeLibraryEventListener(listener);
        }
        assertEquals(List.of("finished"), told);
        List<BaseTicketMeta> tickets = RenteroLibrary.getTickets(app);
        // One paid purchase stores exactly one ticket.
        assertEquals(1, tickets.size());
        assertEquals("EinzelTicket", tickets.get(0).getTitle());
    }

    @Test
    public void anAnonymousPurchaseStoresTheTicketWithItsCustomerCode() throws Exception {
        payments().setPaid(true);
        openProduct("EinzelTicket");
        activity.findViewById(R.id.btn_continue).performClick();
        await(() -> screen(activity) instanceof LoginForPurchaseFragment);
        // Buying unregistered skips the login and leads to the choice of a payment method.
        activity.findViewById(R.id.btn_buy_unregistered).performClick();
        await(() -> screen(activity) instanceof PaymentListFragment);
        // For an anonymous buyer, choosing Lastschrift leads straight to the summary.
        clickRow(activity.findViewById(R.id.rentero_content), "Lastschrift");
        await(() -> screen(activity) instanceof SummaryFragment && activity.findViewById(R.id.rentero_action_button).isEnabled());
        action(activity);
        await(() -> screen(activity) instanceof DoneUrlFragment);
        followPaymentPage(activity);
        await(() -> screen(activity) instanceof TicketListFragment2);
        List<BaseTicketMeta> tickets = RenteroLibrary.getTickets(app);
        assertEquals(1, tickets.size());
        // The anonymous ticket's customer code is checked only for its length of 8.
        assertEquals(8, tickets.get(0).getCustomerCode().length());
    }

    @Test
    public void anUnpaidPurchaseIsRefusedWithTheShopsMessage() throws Exception {
        // The paid flag is never set in this test, so the payment page's redirect reports a failed
        // payment.
        openSummary("EinzelTicket");
        action(activity);
        await(() -> screen(activity) instanceof DoneUrlFragment);
        followPaymentPage(activity);
        await(() -> dialog().contains("Zahlung"));
        // The message names 2,60 €, the price of EinzelTicket. The summary stays open and no
        // ticket is stored.
        assertEquals("Der Zahlungsanbieter hat die Zahlung über 2,60 € nicht bestätigt.", dialog());
        assertTrue(screen(activity) instanceof SummaryFragment);
        assertTrue(RenteroLibrary.getTickets(app).isEmpty());
    }

    @Test
    public void aMethodConfirmedOnThePaymentPageIsAddedAndCanBeRemoved() throws Exception {
        payments().setPaid(true);
        openProduct("EinzelTicket");
        logIn("ben.beispiel@example.org", "Linie12bus");
        // For this customer the next screen awaited is the payment list, not the summary.
        await(() -> screen(activity) instanceof PaymentListFragment);
        View content = activity.findViewById(R.id.rentero_content);
        // For a logged-in customer, choosing Lastschrift opens the payment page, where the new
        // method is confirmed, instead of the summary.
        clickRow(content, "Lastschrift");
        await(() -> screen(activity) instanceof DoneUrlFragment);
        followPaymentPage(activity);
        await(() -> dialog().contains("hinzugefügt"));
        assertEquals("Die Zahlungsart Lastschrift wurde hinzugefügt. (Mandat 2)", dialog());
        // The list is refreshed after the dialog, so the "Mandat 2" row is awaited rather than
        // read at once.
        await(() -> list(content, "Mandat 2") != null);

        ListView list = list(content, "Mandat 2");
        // The row to long-press is the list's direct child that holds "Mandat 2", not a view
        // inside that row; the context menu then opens as a dialog.
        list.showContextMenuForChild(find(list, View.class, row -> text(row, "Mandat 2") != null && row.getParent() == list));
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Als Standard", menu.getAdapter().getItem(0).toString());
        // Item 0 is "Als Standard"; item 1 removes the payment method.
        menu.performItemClick(null, 1, 1);
        await(() -> dialog().contains("entfernt"));
        assertEquals("Die Zahlungsart Lastschrift wurde entfernt.", dialog());
        await(() -> list(content, "Mandat 2") == null);
    }

    @Test
    public void anUnknownVoucherIsReportedAndAValidOneLowersThePrice() throws Exception {
        start();
        // The ticket list's voucher button (hidden by the first commit) opens the voucher screen.
        activity.findViewById(R.id.rentero_ticketlist_voucher_button).performClick();
        await(() -> screen(activity) instanceof ProductVoucherFragment);
        EditText code = (EditText) activity.findViewById(R.id.rentero_product_voucher_edittext);
        code.setText("falsch");
        activity.findViewById(R.id.button_product_voucher_button_proceed).performClick();
        // The message shows the code in upper case, so the entered "falsch" is reported as FALSCH.
        await(() -> dialog().contains("FALSCH"));
        assertEquals("Der Gutschein FALSCH ist ungültig.", dialog());

        code.setText("avv-spar");
        activity.findViewById(R.id.button_product_voucher_button_proceed).performClick();
        // A valid code leads to a product screen, and the price is awaited as in openProduct.
        await(() -> screen(activity) instanceof ProductFragment && price().contains(","));
        assertEquals("Preis: 2,10\u00a0€", price());
    }
}
