/*
 * Checks that the positive button of the alert shown after a failed login sends the registration
 * mail once more. A customer is first created through SettingsRequest. The test then counts the
 * mails that the StandInServer's "/rentero/" part has recorded. It opens, fills and submits the
 * login screen, and runs the ticket sync that the login started so that the sync's result raises
 * the alert.
 */
package de.rendavia.mticket.action;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonParser;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.request.info.SettingsRequest;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.ShopServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ResubmitRegistrationActionTest {

    @Test
    public void theButtonOfTheShopsErrorDialogSendsTheRegistrationMailAgain() throws Exception {
        // prepare opens and syncs the shop once and closes it again, so the login screen opened
        // below starts from a synced catalogue.
        Application app = ShopScreens.prepare();
        new SettingsRequest(app, JsonParser.parseString("{\"customer\": {\"email\": \"offen@example.org\", \"password\": \"Umsteigen7\","
                + " \"first_name\": \"Olaf\", \"last_name\": \"Offen\", \"street\": \"Markt 2\", \"zip\": \"52062\", \"city\": \"Aachen\"}}")
                .getAsJsonObject()).execute();
        // The test later reads this same list and sees it grow, so it is not fetched again; sent
        // is the index the new mail will take.
        List<String> mails = StandInServer.<ShopServer>part("/rentero/").customers.mails;
        int sent = mails.size();

        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showLogin().create(app));
        ((TextView) activity.findViewById(R.id.tv_username)).setText("offen@example.org");
        ((TextView) activity.findViewById(R.id.tv_password)).setText("Umsteigen7");
        ShopScreens.click(activity.findViewById(R.id.btn_login));
        // ShopScreens.run runs only the latest start of TicketSyncService; the alert read next
        // comes from that sync's result.
        ShopScreens.run(TicketSyncService.class);
        Button resend = ShopScreens.alert().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("E-Mail erneut senden", resend.getText().toString());
        ShopScreens.click(resend);

        assertEquals(sent + 1, mails.size());
        // 32 is the length of the expected prefix: 17 characters of address, 2 for the separator
        // and 13 for "Registrierung", so the rest of the mail is not compared.
        assertEquals("offen@example.org: Registrierung", mails.get(sent).substring(0, 32));
    }
}
