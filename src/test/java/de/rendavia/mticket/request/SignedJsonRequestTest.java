/*
 * Robolectric tests of the request layer against the backend chosen in @Before. They cover four
 * cases: a signed request parsed into a model, a reply with a forged signature refused with
 * SignatureException, a 401 reply under user-and-password login that logs the user out, and a
 * server time offset computed without a Date header.
 */
package de.rendavia.mticket.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.http.HeaderMap;
import de.rendavia.mticket.model.info.ServiceInfo;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.request.account.UserRequest;
import de.rendavia.mticket.request.info.ServiceInfoRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import standin.ShopServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignedJsonRequestTest {

    private Application app;

    @Before
    public void chooseBackend() throws Exception {
        app = ShopScreens.backend();
    }

    @Test
    public void signedRequestOfALoggedInUserReturnsTheParsedModel() throws Exception {
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);

        ServiceInfo info = new ServiceInfoRequest(app).execute();

        // The credit value is element 1 of the first item, and the test relies on that position.
        BlockElement credit = info.getItems().get(0).getElements().get(1);
        assertEquals("credit", credit.getName());
        assertEquals("12,50 €", credit.getJson().get("value").getAsString());
    }

    @Test
    public void replyWithAForgedSignatureIsRefused() throws Exception {
        ShopServer shop = StandInServer.part("/rentero/");
        // Forging is switched on only for the shop part under /rentero/. The finally block
        // switches it off again because the server is shared with the other tests.
        shop.forgeSignatures(true);
        try {
            new UserRequest(app, "anna.muster@example.org").execute();
            // Reached only if execute returns normally, which would mean the forged reply was
            // accepted.
            fail("forged reply accepted");
        } catch (SignatureException expected) {
        } finally {
            shop.forgeSignatures(false);
        }
    }

    @Test
    public void unauthorizedReplyUnderUserAndPasswordLogsTheUserOut() throws Exception {
        // The wrong password is still stored locally, so the user counts as logged in until the
        // server answers.
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "falsch", true);
        assertTrue(LoginHelper.isLoggedIn(app));
        try {
            new ServiceInfoRequest(app).execute();
            fail("wrong password accepted");
        } catch (HttpResponseException e) {
            assertEquals(401, e.getResponseStatus().getStatusCode());
            assertEquals("Benutzername oder Passwort ist falsch.", e.getResponseStatus().getErrorDialog().getMessage());
        }
        // After the 401, both the logged-in state and the stored credentials are cleared.
        assertFalse(LoginHelper.isLoggedIn(app));
        assertFalse(LoginHelper.hasCredentials(app));
    }

    @Test
    public void anAnswerWithoutADateHeaderLeavesTheServerTimeOffsetAtZero() {
        // The response carries no headers and an empty JSON body.
        HttpResponse2 answer = new HttpResponse2(new HttpResponseStatus(200), new HeaderMap(new HashMap<>()), "{}");

        // Without a Date header the offset must be 0 whatever the current time is.
        assertEquals(0, answer.getServerTimeOffset(System.currentTimeMillis()));
    }
}
