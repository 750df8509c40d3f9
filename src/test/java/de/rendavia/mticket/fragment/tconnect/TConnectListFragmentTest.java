/*
 * Robolectric test of the permissions screen reached through the info screen's services. The field
 * map from ShopScreens.fields holds a "client_"-prefixed key whose element carries the client's
 * label, and an unprefixed key whose view is clicked. Confirming the alert revokes the permission,
 * a toast names the client, and the entry is gone from the re-read fields.
 */
package de.rendavia.mticket.fragment.tconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Application;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.view.FieldItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TConnectListFragmentTest {

    @Test
    public void thePermissionsAreListedAndOneIsRevoked() throws Exception {
        Application app = ShopScreens.prepare();
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);
        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showInfo().create(app));
        ShopScreens.openService(activity, "Freigaben");
        TConnectListFragment screen = ShopScreens.screen(activity);
        Map<String, FieldItemView> fields = ShopScreens.fields(screen.getView());
        assertEquals("Verbund-App Aachen", fields.get("client_verbund-app").getElement().getLabel());

        ShopScreens.click(fields.get("verbund-app").getFieldView().getViewHolder().getView());
        ShopScreens.click(ShopScreens.alert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Die Berechtigung für Verbund-App Aachen wurde entzogen.", ShadowToast.getTextOfLatestToast());
        // The fields are read again from the view because the earlier map still holds the entries
        // from before the revocation.
        assertFalse(ShopScreens.fields(screen.getView()).containsKey("verbund-app"));
    }
}
