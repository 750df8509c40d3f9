package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.AVVCompanion.AVVSidebarActivity;
import com.ixvatro.AVVCompanion.AVVSidebarActivityTest;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.ServiceRuns;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.view.FieldItemView;
import de.rentero.mobile.android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.StandInServer;

/**
 * Finds and works the shop's screens in RenteroActivity; requests run on background threads, or,
 * after prepare, at once: the stand-in and the synced manifest, the host activity opened on an
 * intent, its dialogs and form fields.
 */
public final class ShopScreens {

    private ShopScreens() {
    }

    /** Runs the main looper, its delayed posts included, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T screen(RenteroActivity activity) {
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.rentero_content);
    }

    /** The first visible view of the type under root that passes the test, or null. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown text view whose text contains the text, or null. */
    public static TextView text(View root, String text) {
        return find(root, TextView.class, v -> v.getText().toString().contains(text));
    }

    /** The shown list with a row that reads as the text, or null. */
    public static ListView list(View root, String text) {
        return find(root, ListView.class, l -> row(l, text) >= 0);
    }

    /** Clicks the row of the shown list that reads as the text. */
    public static void clickRow(View root, String text) throws InterruptedException {
        await(() -> list(root, text) != null);
        ListView list = list(root, text);
        int position = row(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static int row(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().isEnabled(i) && find(list.getAdapter().getView(i, null, list), TextView.class,
                    v -> v.getText().toString().equals(text)) != null) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the navigation bar's action button. */
    public static void action(RenteroActivity activity) {
        View button = activity.findViewById(R.id.rentero_action_button);
        assertEquals(true, button.isEnabled());
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message of the dialog shown last. */
    public static String dialog() {
        return ShadowDialog.getLatestDialog() == null ? "" : String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    /**
     * Plays the web view's part on the shown payment page: loads the page and follows its
     * redirect, which the page's WebViewClient then sees.
     */
    public static void followPaymentPage(RenteroActivity activity) throws Exception {
        WebView web = find(activity.findViewById(R.id.rentero_content), WebView.class, w -> true);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        ShadowLooper.idleMainLooper();
    }

    /** The stand-in started, the backend avv-live chosen, no screen of earlier tests listening. */
    public static Application backend() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        BackendManager.setCurrentBackend(app, BackendManager.getBackend("avv-live"));
        // Screens of earlier tests (never destroyed) stay registered; they would hear this test's
        // syncs, on the sync's threads too (Robolectric delivers ResultReceiver results at once).
        for (String listeners : new String[]{"ticketSyncListeners", "ticketDownloadListeners", "productSyncListeners", "purchaseListeners"}) {
            Field field = RenteroLibraryFacade.class.getDeclaredField(listeners);
            field.setAccessible(true);
            ((Collection<?>) field.get(null)).clear();
        }
        return app;
    }

    /** The shop opened (and so synced) as the app does it, then closed. */
    public static Application prepare() throws Exception {
        Application app = backend();
        openShop().pause().stop().destroy();
        return app;
    }

    /**
     * The shop as the app opens it (after backend()): the launcher, the sidebar's Tickets, then the
     * sync service that the shop started, run as Android runs it. Background tasks run at once.
     */
    public static ActivityController<RenteroActivity> openShop() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AVVSidebarActivity sidebar = AVVSidebarActivityTest.start();
        AVVSidebarActivityTest.choose(sidebar, "Sidebar.Ticketing");
        ActivityController<RenteroActivity> shop = Robolectric.buildActivity(RenteroActivity.class, shadowOf(sidebar).getNextStartedActivity()).setup();
        idle();
        run(ManifestSyncService.class);
        return shop;
    }

    public static RenteroActivity open(Intent intent) {
        RenteroActivity activity = Robolectric.buildActivity(RenteroActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the service options from the main menu and there the option of this name. */
    public static void openService(RenteroActivity activity, String option) {
        shadowOf(activity).clickMenuItem(R.id.rentero_main_menu_services);
        idle();
        ListView list = (ListView) activity.findViewById(R.id.rentero_info_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BaseOptionItem && option.equals(((BaseOptionItem) item).getName())) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** Runs the latest start of the service (earlier ones and other services are passed over). */
    public static <S extends BaseHttpService> void run(Class<S> service) {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            last = i.getComponent().getClassName().equals(service.getName()) ? i : last;
        }
        assertNotNull(service.getSimpleName() + " not started", last);
        ServiceRuns.run(service, last);
        idle();
    }

    public static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The form fields under the view, by name. */
    public static Map<String, FieldItemView> fields(View root) {
        Map<String, FieldItemView> fields = new LinkedHashMap<>();
        collect(root, fields);
        return fields;
    }

    private static void collect(View view, Map<String, FieldItemView> fields) {
        if (view instanceof FieldItemView) {
            fields.put(((FieldItemView) view).getElement().getName(), (FieldItemView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** The message the field shows, "" for none. */
    public static String error(FieldItemView field) {
        TextView error = field.findViewById(R.id.rentero_field_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }
}
