/*
 * Holds the helpers the library's tests share. start builds the activity with an optional start
 * code, and startIn picks a region through the region choice. await polls a condition while
 * running the main looper, because requests finish on background threads and post their results to
 * that looper. The other helpers find the current fragment and the main list, imitate a long
 * press, read or pick in the newest dialog, and set a last known GPS location. The class keeps no
 * state; each helper reads the activity or Robolectric's shadows.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts HTDActivity and waits for the library's background requests to the stand-in. */
public final class HtdTestSupport {
    /**
     * Private, so the class is used only through its static methods.
     */
    private HtdTestSupport() {
    }

    public static HTDActivity start(int startCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HTDActivity.class);
        // 0 means no start code: the extra is left out and the activity opens on its default
        // screen.
        if (startCode != 0) {
            intent.putExtra("startWithFragment", startCode);
        }
        HTDActivity activity = Robolectric.buildActivity(HTDActivity.class, intent).setup().get();
        // Runs what setup posted, so the first fragment is in place when the caller looks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts on the region choice and takes the region the text finds, which downloads its tariff. */
    public static HTDActivity startIn(String region) throws InterruptedException {
        // Start code 4 opens the region choice; its list fills from the server, so the wait
        // ensures the search has rows to filter.
        HTDActivity activity = start(4);
        ListView list = (ListView) activity.findViewById(R.id.main_listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ((EditText) activity.findViewById(R.id.frag_list_edittext)).setText(region);
        activity.findViewById(R.id.btn_suche).performClick();
        // The return to the main menu shows that the region was taken.
        await(() -> screen(activity) instanceof MainMenuFragment);
        return activity;
    }

    /** Lets the app locate the device, which is at this position. */
    public static void placeAt(HTDActivity activity, double latitude, double longitude) {
        // Grants fine location, enables the GPS provider and sets this position as its last known
        // location, so a lookup of the last GPS position finds it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    public static Fragment screen(HTDActivity activity) {
        // The fragment in the content container is what the tests call the current screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.htd_content);
    }

    /** Runs the main looper until the condition holds (requests run on background threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds with a failed assertion; each round idles the looper and then
        // sleeps 20 ms so background threads can post.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A final idle runs whatever was posted together with the change that made the condition
        // true.
        ShadowLooper.idleMainLooper();
    }

    public static ListView list(HTDActivity activity) {
        return (ListView) activity.findViewById(R.id.main_listview);
    }

    public static void longPress(ListView list, int position) {
        // Calls the long-click listener directly with no row view, passing the position as the id
        // too; the idle lets the dialog it opens appear.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The text of the dialog shown last. */
    public static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Chooses the entry with this text in the choice list shown last. */
    public static void choose(String entry) {
        // Entries are matched by toString and the first equal one is clicked; when none matches,
        // the test fails.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(entry)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no entry " + entry);
    }
}
