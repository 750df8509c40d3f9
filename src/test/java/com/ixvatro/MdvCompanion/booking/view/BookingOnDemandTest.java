/*
 * Robolectric tests of the on-demand booking page reached through the sidebar: a remembered
 * log-in, a rejected password and a login dialog kept across recreation. They reuse start and
 * choose from the sidebar test and waitFor from the journey tests, and they talk to the server
 * StandInServer starts once for the class. Before each test the booking manager's static instance
 * is cleared by reflection. The first test clears it again partway through to stand for a later
 * app start.
 */
package com.ixvatro.MdvCompanion.booking.view;

import static com.ixvatro.AVVCompanion.AVVSidebarActivityTest.choose;
import static com.ixvatro.AVVCompanion.AVVSidebarActivityTest.start;
import static com.ixvatro.MdvCompanion.fragments.JourneyScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.AVVCompanion.AVVSidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.booking.BookingOnDemandManager;
import com.ixvatro.MdvCompanion.fragments.dialogFragments.LoginDialog;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookingOnDemandTest
{
    private AVVSidebarActivity host;

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
        // Called here as well, so Retrofit's platform is set up for main-thread answers before any
        // test in this class loads it.
        mainThreadCallbacks();
    }

    /**
     * Retrofit answers on the main thread on a device, where java.vm.name is "Dalvik"; it reads the
     * name once. Each test that shows the booking page calls this before it is shown.
     */
    public static void mainThreadCallbacks()
    {
        // The real VM name is kept so the finally block can restore it, even when the class cannot
        // be found.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try
        {
            // forName with initialize true runs Platform's static set-up now, while the name reads
            // Dalvik. A class that is already initialised is not set up again, so this must come
            // before anything else loads it.
            Class.forName("retrofit2.Platform", true, BookingOnDemandTest.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Each test is a fresh install: the manager singleton is made again from the preferences. */
    @Before
    public void newManager() throws Exception
    {
        Field instance = BookingOnDemandManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
    }

    @Test
    public void aRememberedLogInShowsTheProfileUntilLogOut() throws Exception
    {
        openBooking();
        // true ticks stay-logged-in, which the later parts of this test rely on.
        logIn("anna.berg", "Rufbus2025", true);
        // The log-in answer comes from the server, so the test waits until the content shows
        // instead of idling once.
        waitFor(() -> host.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        ((TabLayout) host.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        idle();
        // The profile becomes visible only after the second tab, index 1, is selected.
        assertEquals(View.VISIBLE, host.findViewById(R.id.profile_layout).getVisibility());
        assertEquals("Name Anna Berg | Geburtstag 1990-04-12", profileRows());

        // A new manager over the same preferences stands for a restart. The hidden log-in button
        // then shows that the log-in was kept.
        newManager();
        openBooking();
        assertEquals(View.GONE, host.findViewById(R.id.login_button).getVisibility());
        host.findViewById(R.id.log_out_button).performClick();
        idle();
        assertEquals(View.VISIBLE, host.findViewById(R.id.login_button).getVisibility());
        // Logging out hides the content again.
        assertEquals(View.GONE, host.findViewById(R.id.content_layout).getVisibility());

        newManager();
        openBooking();
        // After logging out, a restart shows the log-in button, so the remembered log-in is gone.
        assertEquals(View.VISIBLE, host.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void aWrongPasswordShowsTheErrorInTheDialog() throws Exception
    {
        openBooking();
        Dialog dialog = logIn("anna.berg", "Falsch", false);
        TextView error = (TextView) dialog.findViewById(R.id.error_message);
        // The error appears only after the server answers, so the test waits for it.
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        assertEquals("Wrong password or username. Please try again.", error.getText().toString());
        // On a rejected log-in the dialog stays open and the page still offers to log in.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, host.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void theLoginDialogSurvivesARotation() throws Exception
    {
        openBooking();
        host.findViewById(R.id.login_button).performClick();
        idle();

        // recreate stands for a rotation: the activity is destroyed and built again, and the
        // fragment manager restores the dialog fragment.
        host.recreate();
        idle();
        // host still points to the old instance, so the resumed sidebar activity is found through
        // the lifecycle registry.
        AVVSidebarActivity rotated = (AVVSidebarActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).stream().filter(a -> a instanceof AVVSidebarActivity).findFirst().get();
        // The tag must match the one the page uses to show the dialog.
        assertTrue(rotated != host && rotated.getSupportFragmentManager().findFragmentByTag("Login_Dialog") instanceof LoginDialog);
    }

    /** Starts the app and picks booking on demand in the sidebar. */
    private void openBooking()
    {
        host = start();
        choose(host, "Sidebar.BookingOnDemand");
        assertEquals("Rufbus", host.getSupportActionBar().getTitle().toString());
    }

    private Dialog logIn(String user, String password, boolean remember)
    {
        host.findViewById(R.id.login_button).performClick();
        idle();
        // The latest dialog is the login dialog that the click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.input_password)).setText(password);
        if (remember)
        {
            // A click toggles the box, so it ticks it only if the box starts unticked.
            dialog.findViewById(R.id.checkbox_stay_logged_in).performClick();
        }
        // Returns right after the click, and the caller waits for the answer.
        dialog.findViewById(R.id.btn_login).performClick();
        return dialog;
    }

    /** The profile's rows as "label value", separated by " | ". */
    private String profileRows()
    {
        LinearLayout labels = (LinearLayout) host.findViewById(R.id.profile_layout_label_column);
        LinearLayout values = (LinearLayout) host.findViewById(R.id.profile_layout_info_column);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < labels.getChildCount(); i++)
        {
            // Label and value children are paired by index, so both columns must have the same
            // number of children.
            rows.append(i > 0 ? " | " : "").append(((TextView) labels.getChildAt(i)).getText()).append(' ').append(((TextView) values.getChildAt(i)).getText());
        }
        return rows.toString();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
