/*
 * Tests the two widget row lists and the products widget update. Rows are read by building
 * AppWidgetService with a widget id and type, asking it for its view factory, and applying each
 * row's RemoteViews to a FrameLayout to collect the text of one view id. Type 1 lists tickets:
 * after the user's tickets are synced it holds the TagesTicket, a click on it opens
 * RenteroTicketActivity, and after logout the first row is the login prompt. Type 2 lists
 * products: after a manifest sync, a saved favourite and a products update, the favourite comes
 * first with its cart price.
 */
package de.rendavia.mticket.services.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.FavoriteProduct;
import de.rendavia.mticket.productcache.ProductMaintenance;
import de.rendavia.mticket.services.ServiceRuns;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncServiceTest;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.mticket.ticket.RenteroTicketActivityTest;
import de.rentero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {

    private Application app;

    @Before
    public void chooseBackend() throws Exception {
        app = ShopScreens.backend();
    }

    /** A favourite saved as the product form saves it: the TagesTicket in zone 2. */
    public static void favourite(Application app) {
        FavoriteProduct favourite = new FavoriteProduct();
        favourite.setBackendId("avv-live");
        favourite.setName("Zur Arbeit");
        favourite.setProductId(201);
        // The cart JSON names product 201 with field zones set to 2; the products widget later
        // shows the price of this cart.
        favourite.setCartProductJson("{\"product_id\":201,\"fields\":{\"zones\":\"2\"}}");
        new ProductMaintenance(app, DatabaseProvider.getInstance(app)).save(favourite);
    }

    /** The products widget's update as the facade starts it, run until the service stops itself. */
    public static void updateProducts(Application app) throws InterruptedException {
        // Unlike ServiceRuns.run, this update service is started with startCommand, and the helper
        // then waits for the service to stop itself.
        RenteroLibraryFacade.updateWidgets(app);
        Intent intent = ServiceRuns.started(AppWidgetUpdateService.class);
        ServiceController<AppWidgetUpdateService> service = Robolectric.buildService(AppWidgetUpdateService.class, intent)
                .create().startCommand(0, 1);
        // Polls up to 400 times with 50 ms sleeps, about 20 seconds, idling the main looper each
        // round so work posted to it runs. The assert below fails if the service has not stopped
        // by then.
        for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void theTicketsWidgetListsTheValidTicketsAndALoginRowWhenLoggedOut() {
        RenteroTicketActivityTest.annasTickets(app);

        RemoteViewsService.RemoteViewsFactory rows = rows(1);
        assertEquals(List.of("TagesTicket"), texts(rows, R.id.tv_title));
        // A broadcast with the item click action, ticket item type and a ticket id must start the
        // ticket activity with that id in the extra "ticket".
        new TicketsAppWidgetProvider().onReceive(app, new Intent(BaseAppWidgetProvider.ACTION_ITEM_CLICK)
                .putExtra(TicketsAppWidgetProvider.EXTRA_TYPE, TicketsAppWidgetProvider.ITEMTYPE_TICKET)
                .putExtra(TicketsAppWidgetProvider.EXTRA_TICKET_ID, "AVV-240101"));
        Intent ticket = shadowOf(app).getNextStartedActivity();
        assertEquals(RenteroTicketActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals("AVV-240101", ticket.getStringExtra("ticket"));

        LoginHelper.logout(app);
        // The same factory is kept, so onDataSetChanged is what makes it read the logged-out
        // state.
        rows.onDataSetChanged();
        assertEquals(app.getString(R.string.rentero_widget_login), texts(rows, R.id.tv_content).get(0));
    }

    @Test
    public void theProductsWidgetPricesAFavouriteThroughTheCart() throws Exception {
        ManifestSyncServiceTest.sync(app);
        ServiceRuns.started(ResourceService.class);
        favourite(app);
        updateProducts(app);

        RemoteViewsService.RemoteViewsFactory rows = rows(2);
        assertEquals("TagesTicket", texts(rows, R.id.tv_description).get(0));
        assertEquals("10,40\u00a0€", texts(rows, R.id.tv_status).get(0));
        // The favourite's own name heads the title column, followed by the titles of the two
        // catalogue products.
        assertEquals(List.of("Zur Arbeit", "EinzelTicket", "TagesTicket"), texts(rows, R.id.tv_title));
    }

    private RemoteViewsService.RemoteViewsFactory rows(int type) {
        // The type extra chooses the list: these tests use 1 for tickets and 2 for products.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7).putExtra(BaseAppWidgetProvider.EXTRA_WIDGET_TYPE, type);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(AppWidgetService.class, intent).create().get()
                .onGetViewFactory(intent);
        // onCreate and then onDataSetChanged, the order in which the platform calls a factory,
        // loads the rows before getCount is read.
        rows.onCreate();
        rows.onDataSetChanged();
        return rows;
    }

    private List<String> texts(RemoteViewsService.RemoteViewsFactory rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // apply inflates the RemoteViews into a real view under a FrameLayout parent, so
            // findViewById can reach its text views.
            View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
            TextView text = row.findViewById(id);
            // A row without that view adds null, keeping each text at its row's index.
            texts.add(text == null ? null : String.valueOf(text.getText()));
        }
        return texts;
    }
}
