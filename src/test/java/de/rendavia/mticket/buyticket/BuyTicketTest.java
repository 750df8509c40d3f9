package de.rendavia.mticket.buyticket;

import static de.rendavia.mticket.ShopScreens.action;
import static de.rendavia.mticket.ShopScreens.await;
import static de.rendavia.mticket.ShopScreens.clickRow;
import static de.rendavia.mticket.ShopScreens.find;
import static de.rendavia.mticket.ShopScreens.screen;
import static de.rendavia.mticket.ShopScreens.text;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncServiceTest;
import de.rendavia.mticket.view.FieldItemView;
import de.rentero.mobile.android.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BuyTicketTest {

    private Application app;
    private RenteroActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void syncProducts() {
        app = RuntimeEnvironment.getApplication();
        BackendManager.setCurrentBackend(app, BackendManager.getBackend("avv-live"));
        ManifestSyncServiceTest.sync(app);
    }

    /** From the ticket list's buy button to the form of the product, priced. */
    private void openProduct(String name) throws Exception {
        activity = Robolectric.buildActivity(RenteroActivity.class).setup().get();
        action(activity);
        await(() -> text(activity.findViewById(R.id.rentero_content), name) != null);
        clickRow(activity.findViewById(R.id.rentero_content), name);
        await(() -> screen(activity) instanceof ProductFragment && price().contains(","));
    }

    private String price() {
        return ((TextView) activity.findViewById(R.id.rentero_navigation_price)).getText().toString();
    }

    @Test
    public void aChangedZoneChangesThePrice() throws Exception {
        openProduct("EinzelTicket");
        assertEquals("Preis: 2,60\u00a0€", price());

        find(activity.findViewById(R.id.rentero_product_inflation_area), FieldItemView.class,
                f -> f.getElement().getName().equals("zones")).getChildAt(0).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, 2, 2);
        await(() -> price().contains("4,80"));
    }
}
