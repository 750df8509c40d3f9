package de.rendavia.mticket.buyticket.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.cart.CartPriceRequest;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncServiceTest;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldItemView;
import de.rentero.mobile.android.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProductFormTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void catalogueBlocksBecomeAFormWhoseRulesReportOnTheirFieldsAndWhichWritesTheCartJson() {
        Application app = RuntimeEnvironment.getApplication();
        BackendManager.setCurrentBackend(app, BackendManager.getBackend("avv-live"));
        ManifestSyncServiceTest.sync(app);

        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class,
                new RenteroIntentBuilder().privShowProduct(301, null, "direct").create(app)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ProductFragment product = (ProductFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rentero_content);
        Map<String, FieldItemView> fields = new LinkedHashMap<>();
        collect((ViewGroup) product.getView().findViewById(R.id.rentero_product_inflation_area), fields);
        assertEquals("[zones, validation_date, holder_name, customer_number]", fields.keySet().toString());
        FieldHandler form = fields.get("holder_name").getFieldView().getForm();

        fields.get("customer_number").getFieldView().setValue("1234AB");
        assertTrue(form.hasErrors(true));
        assertEquals("Bitte den Namen angeben.", error(fields.get("holder_name")));
        assertEquals("Die Kundennummer hat acht Ziffern.", error(fields.get("customer_number")));
        assertEquals("", error(fields.get("zones")));

        fields.get("holder_name").getFieldView().setValue("Anna Muster aus der Aachener Innenstadt am Markt");
        fields.get("customer_number").getFieldView().setValue("12345678");
        assertTrue(form.hasErrors(true));
        assertEquals("Höchstens 40 Zeichen.", error(fields.get("holder_name")));
        assertEquals("", error(fields.get("customer_number")));

        fields.get("holder_name").getFieldView().setValue("Anna Muster");
        assertFalse(form.hasErrors(true));

        CartPriceRequest request = new CartPriceRequest();
        request.getCart().putCartProduct(product.buildCartProduct(false));
        JsonObject json = JsonParser.parseString(GsonProvider.getGson().toJson(request)).getAsJsonObject();
        JsonObject ticket = json.getAsJsonObject("cart").getAsJsonArray("tickets").get(0).getAsJsonObject();
        assertEquals(301, ticket.get("product_id").getAsInt());
        JsonObject values = ticket.getAsJsonObject("fields");
        assertEquals("1", values.get("zones").getAsString());
        assertEquals("Anna Muster", values.get("holder_name").getAsString());
        assertEquals("12345678", values.get("customer_number").getAsString());
        assertEquals(request.getIdentity(), json.get("identity").getAsString());
    }

    private static void collect(ViewGroup group, Map<String, FieldItemView> fields) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof FieldItemView) {
                fields.put(((FieldItemView) child).getElement().getName(), (FieldItemView) child);
            } else if (child instanceof ViewGroup) {
                collect((ViewGroup) child, fields);
            }
        }
    }

    private static String error(FieldItemView field) {
        TextView error = field.findViewById(R.id.rentero_field_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }
}
