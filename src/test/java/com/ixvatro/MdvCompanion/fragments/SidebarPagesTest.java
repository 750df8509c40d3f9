/*
 * Checks further sidebar pages of the activity under Robolectric: the disruption list's order and
 * notices, narrowing it by a picked line, opening a network plan, and taking a map stop as trip
 * origin. @Before clears the shared global keys and starts a fresh activity for each test, and
 * pages are switched with choose by their label keys. RecyclerViews are measured and laid out by
 * hand at 480×800 before their children are read, because rows exist as child views only after
 * layout; firstLineFound is public static so other tests can reuse it.
 */
package com.ixvatro.MdvCompanion.fragments;

import static com.ixvatro.AVVCompanion.AVVSidebarActivityTest.choose;
import static com.ixvatro.AVVCompanion.AVVSidebarActivityTest.start;
import static com.ixvatro.MdvCompanion.fragments.JourneyScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.AVVCompanion.AVVSidebarActivity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.DisruptionLineView;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SidebarPagesTest
{
    private AVVSidebarActivity host;

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Before
    public void startApp()
    {
        // Keys are cleared before start() so the new activity reads none of an earlier test's
        // values.
        for (String key : new String[] {"Origin", "Destination", "Via", "SelectedLine"})
        {
            GlobalDataManager.getInstance().removeGlobalValue(key);
        }
        host = start();
    }

    @Test
    public void disruptedLinesComeInTheComparatorsOrderAndShowTheirNotices() throws Exception
    {
        choose(host, "Sidebar.Disruptions");
        waitFor(() -> disruptionLines().size() > 0);
        // With the standard comparator the lines come as 3, 21, then RB13.
        assertEquals("[3, 21, RB13]", disruptionLines().toString());

        disruptionRows().get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String notices = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(notices, notices.contains("Gleisbau Haunstetten") && notices.contains("Aufzug Hauptbahnhof"));
        ShadowDialog.getLatestDialog().dismiss();

        // After swapping in the reversed standard comparator, leaving the page and choosing it
        // again rebuilds the list, which then reads RB13, 21, 3.
        CompanionAppConfig.getInstance().Custom_Disruption_Line_Comparator = Collections.reverseOrder(new DisruptionFragment2.StandartDisrtuptionLineComparator());
        choose(host, "Sidebar.Trips");
        choose(host, "Sidebar.Disruptions");
        waitFor(() -> disruptionLines().toString().equals("[RB13, 21, 3]"));
    }

    @Test
    public void aLinePickedInTheLineSearchNarrowsTheDisruptions() throws Exception
    {
        choose(host, "Sidebar.Disruptions");
        waitFor(() -> disruptionLines().size() == 3);
        host.findViewById(R.id.disruption_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView first = firstLineFound(host, "3");
        // A line result shows the number, three spaces and the destination.
        assertEquals("3   Uniklinik", first.getText().toString());

        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the line narrows the list to that one line, labels the search field and puts the
        // line first among the profile's last lines.
        waitFor(() -> disruptionLines().size() == 1);
        assertEquals("[3]", disruptionLines().toString());
        assertTrue(((TextView) host.findViewById(R.id.disruption_search)).getText().toString().startsWith("Linie 3"));
        assertEquals("3", ProfileManager.getInstance().getLastLines().get(0).getNumber());
    }

    @Test
    public void aNetworkPlanOpensOnATap() throws Exception
    {
        choose(host, "Sidebar.NetworkPlans");
        LinearLayout list = (LinearLayout) host.findViewById(R.id.network_plan_list);
        // Two plans are listed; the second, at index 1, is picked.
        assertEquals(2, list.getChildCount());
        assertEquals("Regionalnetz", ((TextView) list.getChildAt(1)).getText().toString());

        list.getChildAt(1).performClick();
        ImageView plan = (ImageView) host.findViewById(R.id.network_plan_image);
        assertEquals(View.VISIBLE, plan.getVisibility());
        // A tap shows the plan image, whose bitmap is 160 pixels wide, and sets the action bar
        // title to the plan's name.
        assertEquals(160, ((BitmapDrawable) plan.getDrawable()).getBitmap().getWidth());
        assertEquals("Regionalnetz", host.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aMapStopChosenAsOriginFillsTheTripsOrigin() throws Exception
    {
        SidebarAdapter sidebar = (SidebarAdapter) ((android.widget.ListView) host.findViewById(R.id.sidebar_list)).getAdapter();
        // The map is the sidebar's last entry.
        assertEquals("Sidebar.InteractiveMap", sidebar.getItem(sidebar.getCount() - 1).getLabelKey());
        choose(host, "Sidebar.InteractiveMap");
        MdvMap map = (MdvMap) host.findViewById(R.id.mdv_map);
        waitFor(() -> map.getPoints().size() > 0);
        Odv stop = null;
        // stop ends up holding the last point named Königsplatz.
        for (Odv p : map.getPoints())
        {
            stop = "Königsplatz".equals(p.getNameWithoutPlatform()) ? p : stop;
        }
        // The map turns the stop's coordinates into a screen position, so the tap lands on the
        // stop and opens its sheet.
        tap(map, map.screenX(stop.getCoordX()), map.screenY(stop.getCoordY()));
        assertEquals("Königsplatz", ((TextView) host.findViewById(R.id.map_sheet_title)).getText().toString());

        host.findViewById(R.id.map_as_origin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the stop as origin fills only the origin field; the destination keeps its label
        // with nothing after it.
        assertEquals("Start: Königsplatz", ((TextView) host.findViewById(R.id.trip_origin)).getText().toString());
        assertEquals("Ziel: ", ((TextView) host.findViewById(R.id.trip_destination)).getText().toString());
    }

    /** Types the text into the shown line search; the first line it finds. */
    public static TextView firstLineFound(Activity host, String text) throws InterruptedException
    {
        ((EditText) host.findViewById(R.id.search_edit_text)).setText(text);
        // Moves the clock 700 ms ahead so callbacks delayed after typing run, waits for results,
        // then lays the list out at 480×800 so the first result exists as a child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        RecyclerView lines = (RecyclerView) host.findViewById(R.id.line_list);
        waitFor(() -> lines.getAdapter().getItemCount() > 0);
        lines.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lines.layout(0, 0, 480, 800);
        return (TextView) lines.getChildAt(0);
    }

    private static void tap(View view, float x, float y)
    {
        // A down and an up at the same point 50 ms apart, both stamped from uptimeMillis, make a
        // tap; idling then runs what the view posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<DisruptionLineView> disruptionRows()
    {
        RecyclerView list = (RecyclerView) host.findViewById(R.id.disruption_list);
        // Laid out on every call so the rows match the adapter's current data; only rows that fit
        // in 800 pixels become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<DisruptionLineView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            rows.add((DisruptionLineView) list.getChildAt(i));
        }
        return rows;
    }

    private List<String> disruptionLines()
    {
        List<String> numbers = new ArrayList<>();
        for (DisruptionLineView row : disruptionRows())
        {
            // The number text of each row, in list order.
            numbers.add(((TextView) row.findViewById(R.id.disruption_line_number)).getText().toString());
        }
        return numbers;
    }
}
