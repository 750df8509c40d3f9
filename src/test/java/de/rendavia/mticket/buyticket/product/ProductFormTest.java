/*
 * Checks that product 301's catalogue blocks are shown as a form of four named fields. The form's
 * rules must put their messages on the fields they concern. A valid form must also become the cart
 * JSON of a price request. The product screen is opened straight from an intent after prepare. The
 * fields are collected by name, their values are set through the field views, and hasErrors(true)
 * runs the checks.
 */
package de.rendavia.mticket.buyticket.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.rendavia.mticket.ShopScreens.error;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.cart.CartPriceRequest;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldItemView;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProductFormTest {

    @Test
    public void catalogueBlocksBecomeAFormWhoseRulesReportOnTheirFieldsAndWhichWritesTheCartJson() throws Exception {
        Application app = ShopScreens.prepare();

        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class,
                new RenteroIntentBuilder().privShowProduct(301, null, "direct").create(app)).setup().get();
        // Lets the fragment transaction and the posted work finish before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        ProductFragment product = (ProductFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rentero_content);
        Map<String, FieldItemView> fields = ShopScreens.fields(product.getView().findViewById(R.id.rentero_product_inflation_area));
        // The key order is the order of the views in the layout, since ShopScreens.fields fills a
        // LinkedHashMap while walking the view tree.
        assertEquals("[zones, validation_date, holder_name, customer_number]", fields.keySet().toString());
        // The FieldHandler is reached through the holder_name field and used for every check
        // below.
        FieldHandler form = fields.get("holder_name").getFieldView().getForm();

        // "1234AB" has six characters, two of them letters, so the eight-digit rule fails;
        // holder_name is still empty, so both fields show an error at once.
        fields.get("customer_number").getFieldView().setValue("1234AB");
        assertTrue(form.hasErrors(true));
        assertEquals("Bitte den Namen angeben.", error(fields.get("holder_name")));
        assertEquals("Die Kundennummer hat acht Ziffern.", error(fields.get("customer_number")));
        // zones already has a value, so it shows no message; that value, "1", appears in the JSON
        // at the end.
        assertEquals("", error(fields.get("zones")));

        // This name has 48 characters, over the limit of 40, while the customer number now has its
        // eight digits.
        fields.get("holder_name").getFieldView().setValue("Anna Muster aus der Aachener Innenstadt am Markt");
        fields.get("customer_number").getFieldView().setValue("12345678");
        assertTrue(form.hasErrors(true));
        assertEquals("Höchstens 40 Zeichen.", error(fields.get("holder_name")));
        assertEquals("", error(fields.get("customer_number")));

        fields.get("holder_name").getFieldView().setValue("Anna Muster");
        assertFalse(form.hasErrors(true));

        CartPriceRequest request = new CartPriceRequest();
        // buildCartProduct(false) turns the form's values into the cart product that the price
        // request carries.
        request.getCart().putCartProduct(product.buildCartProduct(false));
        JsonObject json = JsonParser.parseString(GsonProvider.getGson().toJson(request)).getAsJsonObject();
        JsonObject ticket = json.getAsJsonObject("cart").getAsJsonArray("tickets").get(0).getAsJsonObject();
        assertEquals(301, ticket.get("product_id").getAsInt());
        JsonObject values = ticket.getAsJsonObject("fields");
        assertEquals("1", values.get("zones").getAsString());
        assertEquals("Anna Muster", values.get("holder_name").getAsString());
        assertEquals("12345678", values.get("customer_number").getAsString());
        // The request's identity is serialized at the top level, next to cart.
        assertEquals(request.getIdentity(), json.get("identity").getAsString());
    }
}
