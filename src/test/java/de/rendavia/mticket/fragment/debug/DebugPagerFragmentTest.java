/*
 * Robolectric test of the debug pager that opens from the info screen. An action log entry is
 * written and flushed to the database first, so the log page has something to show. A long press
 * on the info list's footer must replace the screen with DebugPagerFragment. The test then checks
 * the app info text, the first log entry and the xdebug cookie checkbox. That checkbox writes the
 * static DebugSettings fields directly, and the test reads them back.
 */
package de.rendavia.mticket.fragment.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroIntentBuilder;
import de.rendavia.mticket.ShopScreens;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.storage.log.ActionLogEntry;
import de.rendavia.mticket.storage.log.ActionLogger;
import de.rendavia.ticketkauf.debug.DebugSettings;
import de.rentero.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugPagerFragmentTest {

    @Test
    public void aLongPressOnTheOptionsFooterOpensAppInfoLogAndDebugOptions() throws Exception {
        Application app = ShopScreens.prepare();
        ActionLogger log = new ActionLogger(app, DatabaseProvider.getInstance(app));
        log.insert(new ActionLogEntry(3, "syncProducts", null, new JsonObject(), null));
        // Flushing writes the buffered entry to the database, where the debug log page can read
        // it.
        log.flush();
        // DebugSettings is static and shared between tests. Resetting it here ensures the first
        // click below switches the option on.
        DebugSettings.xdebugEnabled = false;
        RenteroActivity activity = ShopScreens.open(new RenteroIntentBuilder().showInfo().create(app));
        activity.findViewById(R.id.rentero_listview_footer).performLongClick();
        assertTrue(ShopScreens.screen(activity) instanceof DebugPagerFragment);

        String info = ((TextView) activity.findViewById(R.id.rentero_app_info_version)).getText().toString();
        assertTrue(info, info.contains("localhost"));
        // The predicate accepts any ListView, so the first one found under the pager is used. The
        // logged entry is expected at index 0.
        ListView entries = ShopScreens.find(activity.findViewById(R.id.rentero_debug_pager), ListView.class, l -> true);
        assertTrue(entries.getAdapter().getItem(0).toString().contains("syncProducts"));

        ShopScreens.click(activity.findViewById(R.id.rentero_xdebug_cookie_checkbox));
        assertTrue(DebugSettings.xdebugEnabled);
        View session = activity.findViewById(R.id.rentero_xdebug_cookie_description);
        assertEquals(DebugSettings.xdebugSessionName, ((TextView) session).getText().toString());
        // A second click switches the option off again, and the session description is expected to
        // disappear.
        ShopScreens.click(activity.findViewById(R.id.rentero_xdebug_cookie_checkbox));
        assertEquals(View.GONE, session.getVisibility());
    }
}
