/*
 * Checks what StaticProductRequest.execute returns for two customer languages. The language
 * preference is written first, then the request runs, and its result, a list of products, is keyed
 * by product id so single products can be looked up. With "de" the list holds five products, and
 * product 201 carries its name, starting price, last category and zones element. With "fr" the
 * list contains product 301.
 */
package de.rendavia.mticket.request.product;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.model.product.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class StaticProductRequestTest {

    private Application app;

    @Before
    public void chooseBackend() throws Exception {
        app = ShopScreens.backend();
    }

    @Test
    public void encryptedCatalogueDecryptsToProducts() throws Exception {
        PrefsHelper.setString(app, MobileShopPrefKey.CUSTOMER_LANGUAGE, "de");

        // execute returns a plain Object; byId casts it to a product list, so any other result
        // type fails here with a ClassCastException.
        TreeMap<Integer, Product> products = byId(new StaticProductRequest(app).execute());

        assertEquals(5, products.size());
        Product day = products.get(201);
        assertEquals("TagesTicket", day.getTicketName());
        assertEquals("7.90", day.getStartingPrice());
        assertEquals("Tageskarten", day.getLastCategory().getName());
        assertEquals("zones", day.getZonesElement().getName());
    }

    @Test
    public void catalogueWithoutStaticFileComesFromTheSignedFallback() throws Exception {
        PrefsHelper.setString(app, MobileShopPrefKey.CUSTOMER_LANGUAGE, "fr");

        TreeMap<Integer, Product> products = byId(new StaticProductRequest(app).execute());

        assertEquals("MonatsTicket", products.get(301).getTicketName());
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<Integer, Product> byId(Object result) {
        TreeMap<Integer, Product> map = new TreeMap<>();
        // Products with the same id collapse to the last one put, so the size check of five counts
        // distinct ids, not list entries.
        for (Product p : (List<Product>) result) {
            map.put(p.getProductId(), p);
        }
        return map;
    }
}
