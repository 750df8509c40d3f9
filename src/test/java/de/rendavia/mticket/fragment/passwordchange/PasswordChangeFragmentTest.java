/*
 * Robolectric test for the password change screen, reached through the services of the info screen
 * for a logged-in user. The set helper fills the three form fields, and the action button is
 * pressed three times. A too-short new password gets a field error and no dialog. A wrong old
 * password gets an error on the old-password field. The correct pair stores the new password and
 * shows a confirmation, whose button closes the screen.
 */
package de.rendavia.mticket.fragment.passwordchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.view.FieldItemView;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeFragmentTest {

    @Test
    public void aPasswordBreakingARuleIsRefusedBeforeSendingAWrongOldOneByTheShop() throws Exception {
        Application app = ShopScreens.prepare();
        LoginHelper.loginUserPassword(app, "clara.konto@example.org", "Umstieg2024", true);
        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showInfo().create(app));
        ShopScreens.openService(activity, "Passwort ändern");
        PasswordChangeFragment screen = ShopScreens.screen(activity);
        Map<String, FieldItemView> fields = ShopScreens.fields(screen.getView());
        // The key set is compared as a string, which also pins the order of the three fields.
        assertEquals("[old_password, new_password, new_password_repeat]", fields.keySet().toString());
        View save = activity.findViewById(R.id.rentero_action_button);

        set(fields, "Umstieg2024", "kurz1");
        ShopScreens.click(save);
        // "kurz1" has five characters, below the eight the message names.
        assertEquals("Mindestens 8 Zeichen.", ShopScreens.error(fields.get("new_password")));
        // No dialog is shown for the length error, unlike the two outcomes that follow.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        set(fields, "Umstieg2023", "Umsteigen2025");
        ShopScreens.click(save);
        // The new password is valid here, so only the old one can cause this error.
        assertEquals("Das bisherige Passwort ist falsch.", ShopScreens.error(fields.get("old_password")));

        set(fields, "Umstieg2024", "Umsteigen2025");
        ShopScreens.click(save);
        assertEquals("Ihr Passwort wurde geändert.", ShopScreens.dialog());
        // The locally stored login password follows the change.
        assertEquals("Umsteigen2025", LoginHelper.getPassword(app));
        ShopScreens.click(ShopScreens.alert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(!(ShopScreens.screen(activity) instanceof PasswordChangeFragment));
    }

    /**
     * Writes the same value into both new-password fields, so the repeat always matches and only
     * the old password and the length vary between attempts.
     */
    private static void set(Map<String, FieldItemView> fields, String old, String password) {
        fields.get("old_password").getFieldView().setValue(old);
        fields.get("new_password").getFieldView().setValue(password);
        fields.get("new_password_repeat").getFieldView().setValue(password);
    }
}
