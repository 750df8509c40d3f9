/*
 * Logs a customer in, opens the info screen from an intent and chooses the "Guthaben" service
 * option. It then reads the credit screen's form fields as "label: value" lines. The expected
 * lines are the customer's name and a credit of 12,50 €.
 */
package de.rendavia.mticket.fragment.credit;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.view.FieldItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomerCreditFragmentTest {

    @Test
    public void theServiceOptionShowsTheCustomersCredit() throws Exception {
        Application app = ShopScreens.prepare();
        LoginHelper.loginUserPassword(app, "anna.muster@example.org", "Fahrgast2024", true);
        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showInfo().create(app));
        ShopScreens.openService(activity, "Guthaben");
        // screen() casts to the type of this variable; any other fragment in the content area
        // fails here with a ClassCastException.
        CustomerCreditFragment screen = ShopScreens.screen(activity);
        List<String> rows = new ArrayList<>();
        for (FieldItemView row : ShopScreens.fields(screen.getView()).values()) {
            rows.add(row.getElement().getLabel() + ": " + row.getFieldView().getValue());
        }
        assertEquals(List.of("Kunde: Anna Muster", "Guthaben: 12,50 €"), rows);
    }
}
