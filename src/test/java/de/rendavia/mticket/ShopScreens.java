package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.rentero.mobile.android.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Finds and works the shop's screens in RenteroActivity; requests run on background threads. */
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

    public static Fragment screen(RenteroActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.rentero_content);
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
}
