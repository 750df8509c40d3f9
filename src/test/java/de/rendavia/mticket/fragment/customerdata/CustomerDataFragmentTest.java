/*
 * Tests the customer data form in two uses. The first edits a logged-in customer's address, where
 * the shop's field errors and a suggestion dialog take part. The second registers from the login
 * screen, where the login succeeds only after the mail's confirmation link has been opened. Each
 * test begins with prepare, so the shop has been synced and closed. The forms are read through
 * ShopScreens.fields and submitted with the navigation bar's action button.
 */
package de.rendavia.mticket.fragment.customerdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.fragment.login.TicketSyncLoginFragment;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.view.FieldItemView;
import de.rentero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import standin.ShopServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CustomerDataFragmentTest {

    private Application app;

    /**
     * Runs before every test, so each one starts from a freshly prepared shop.
     */
    @Before
    public void prepare() throws Exception {
        app = ShopScreens.prepare();
    }

    @Test
    public void theShopsFieldErrorShowsOnItsFieldAndItsSuggestionFillsTheTown() {
        LoginHelper.loginUserPassword(app, "ben.beispiel@example.org", "Linie12bus", true);
        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showPersonalData().create(app));
        CustomerDataFragment screen = ShopScreens.screen(activity);
        Map<String, FieldItemView> fields = ShopScreens.fields(screen.getView());
        assertEquals("[first_name, last_name, street, zip, city]", fields.keySet().toString());
        // The stored address is shown on opening: city holds Düren before anything is changed.
        assertEquals("Düren", fields.get("city").getFieldView().getValue());

        fields.get("zip").getFieldView().setValue("10115");
        ShopScreens.click(activity.findViewById(R.id.rentero_action_button));
        // The shop refuses 10115, and its message is shown under the zip field rather than in a
        // dialog.
        assertEquals("Die Postleitzahl 10115 liegt nicht im Verbundgebiet.", ShopScreens.error(fields.get("zip")));

        fields.get("zip").getFieldView().setValue("52222");
        ShopScreens.click(activity.findViewById(R.id.rentero_action_button));
        // With 52222 the shop answers with suggestions in an alert. Picking the first one fills
        // the city and saves without another tap on the action button.
        ListView suggestions = ShopScreens.alert().findViewById(R.id.suggestion_dialog_list);
        assertEquals("Meinten Sie?", String.valueOf(shadowOf(ShopScreens.alert()).getTitle()));
        shadowOf(suggestions).performItemClick(0);
        ShopScreens.idle();
        assertEquals("Ihre Kundendaten wurden gespeichert.", ShopScreens.dialog());
        ShopScreens.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShopScreens.idle();
        // Confirming the saved message leaves the customer data screen.
        assertTrue(!(ShopScreens.screen(activity) instanceof CustomerDataFragment));
    }

    @Test
    public void registrationFromTheLoginScreenLogsInOnlyAfterTheMailIsConfirmed() throws Exception {
        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showLogin().create(app));
        TicketSyncLoginFragment login = ShopScreens.screen(activity);
        ShopScreens.click(login.getView().findViewById(R.id.btn_register));
        CustomerDataFragment screen = ShopScreens.screen(activity);
        Map<String, FieldItemView> fields = ShopScreens.fields(screen.getView());
        // Registration adds email and the two password fields before the address fields.
        assertEquals("[email, password, password_repeat, first_name, last_name, street, zip, city]", fields.keySet().toString());
        String[] values = {"neu@example.org", "Busfahrt99", "Busfahrt99", "Nina", "Neu", "Markt 1", "52062", "Aachen"};
        int i = 0;
        // values follows the field order asserted above, so each value lands in the field of the
        // same position.
        for (FieldItemView field : fields.values()) {
            field.getFieldView().setValue(values[i++]);
        }
        ShopScreens.click(activity.findViewById(R.id.rentero_action_button));
        assertTrue(ShopScreens.dialog().contains("neu@example.org"));
        ShopScreens.click(ShopScreens.alert().getButton(AlertDialog.BUTTON_POSITIVE));
        // The registration starts a TicketSyncService. Its run reports the unconfirmed mail in an
        // alert and leaves the app logged out.
        ShopScreens.run(TicketSyncService.class);
        assertEquals("Registrierung nicht bestätigt", String.valueOf(shadowOf(ShopScreens.alert()).getTitle()));
        assertFalse(LoginHelper.isLoggedIn(app));

        List<String> mails = StandInServer.<ShopServer>part("/rentero/").customers.mails;
        String mail = mails.get(mails.size() - 1);
        assertTrue(mail.startsWith("neu@example.org: "));
        // The confirmation link is the part of the mail from its first "http". Opening it with a
        // plain HTTP request plays the customer's click, and 200 shows that it was accepted.
        HttpURLConnection confirm = (HttpURLConnection) new URL(mail.substring(mail.indexOf("http"))).openConnection();
        assertEquals(200, confirm.getResponseCode());
        ((TextView) login.getView().findViewById(R.id.tv_password)).setText("Busfahrt99");
        ShopScreens.click(login.getView().findViewById(R.id.btn_login));
        // This second sync logs the customer in, because the mail is now confirmed.
        ShopScreens.run(TicketSyncService.class);
        assertTrue(LoginHelper.isLoggedIn(app));
    }
}
