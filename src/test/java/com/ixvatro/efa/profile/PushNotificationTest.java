/*
 * Drives the sidebar activity's settings screen under Robolectric to check push notifications
 * against a local push server. Turning the switch on registers the device, picking a line
 * subscribes it, tapping that line's row unsubscribes it, and turning the switch off removes the
 * profile. Each test first calls switchPushOn, which starts a fresh activity, stores it in host
 * and returns the device id the server handed out. Later assertions read the server's services for
 * that id. The server is started once for the class, and the helpers choose, start and waitFor
 * come from other test classes.
 */
package com.ixvatro.efa.profile;

import static com.ixvatro.AVVCompanion.AVVSidebarActivityTest.choose;
import static com.ixvatro.AVVCompanion.AVVSidebarActivityTest.start;
import static com.ixvatro.MdvCompanion.fragments.JourneyScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvatro.AVVCompanion.AVVSidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.SidebarPagesTest;
import com.ixvatro.common.util.GlobalDataManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.PushServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
    /**
     * The activity under test; each call to start() replaces it, so assertions after a restart
     * look at the new instance.
     */
    private AVVSidebarActivity host;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Runs once before any test; every test sends its registration to this server and reads it
        // back through pushServer().
        StandInServer.start();
    }

    @Test
    public void switchingPushOnRegistersTheDeviceAndSubscribesThePickedLine() throws Exception
    {
        String deviceId = switchPushOn();
        // The token kept in the stored profile must equal the registration id the messaging
        // manager gives for this activity, which shows that switching on stored it.
        assertEquals(GoogleCloudMessagingManager.getInstance().getRegistrationId(host), MDVPushNotificationManager.getInstance().getProfile().deviceToken);

        host.findViewById(R.id.settings_push_line).performClick();
        // Under Robolectric a click only posts work to the main looper, so that work is run before
        // the line search is used.
        idle();
        // Picks the first line the line search finds for "3"; the subscription then goes to the
        // server, and the row appears asynchronously, hence the waitFor.
        SidebarPagesTest.firstLineFound(host, "3").performClick();
        idle();
        LinearLayout subscribed = (LinearLayout) host.findViewById(R.id.settings_push_lines);
        waitFor(() -> subscribed.getChildCount() == 1);

        assertEquals("3 Haunstetten West - Uniklinik", ((TextView) subscribed.getChildAt(0)).getText().toString());
        // The server must hold exactly one service for this device id, the one for the picked
        // line.
        assertEquals(Collections.singleton("avv:03"), pushServer().services(deviceId));
        // Once subscribed, no value remains under the global key for the selected notification
        // line.
        assertNull(GlobalDataManager.getInstance().getGlobalValue("SelectedLineForNotification"));

        // Clicking the subscribed row unsubscribes; the server then returns an empty set rather
        // than null, because the device itself stays registered.
        subscribed.getChildAt(0).performClick();
        waitFor(() -> subscribed.getChildCount() == 0);
        assertEquals(Collections.emptySet(), pushServer().services(deviceId));
    }

    @Test
    public void switchingPushOffDeletesTheProfile() throws Exception
    {
        String deviceId = switchPushOn();
        Switch push = (Switch) host.findViewById(R.id.settings_push);
        push.performClick();
        // Switching off deregisters the device, so the server returns null for its id, unlike the
        // empty set after an unsubscribe; both changes are awaited because the request is
        // asynchronous.
        waitFor(() -> pushServer().services(deviceId) == null && host.findViewById(R.id.settings_push_line).getVisibility() == View.GONE);

        // The profile preference is removed altogether, not just emptied.
        assertFalse(ProfileManager.getInstance().hasAppPreference(MDVPushNotificationManager.PROFILE_PUSH_USER));
        assertFalse(push.isChecked());
        assertEquals(View.GONE, host.findViewById(R.id.settings_push_line).getVisibility());
    }

    @Test
    public void aDeviceThePushServerForgotRegistersAgainAtTheStart() throws Exception
    {
        String deviceId = switchPushOn();
        MDVPushNotificationProfile stored = MDVPushNotificationManager.getInstance().getProfile();
        // Gives the stored profile a device id the server does not know, as if the server had lost
        // the registration.
        stored.deviceId = "999";
        ProfileManager.getInstance().setAppPreference(MDVPushNotificationManager.PROFILE_PUSH_USER, stored.serialize());

        // The restart runs the start-up check; once the unknown id is replaced, it must be the id
        // the server gave the first time, and that id must be registered again.
        host = start();
        waitFor(() -> !"999".equals(MDVPushNotificationManager.getInstance().getProfile().deviceId));
        assertEquals(deviceId, MDVPushNotificationManager.getInstance().getProfile().deviceId);
        assertNotEquals(null, pushServer().services(deviceId));
    }

    /** Opens the settings and switches push on; the device id the push server gave. */
    private String switchPushOn() throws Exception
    {
        host = start();
        choose(host, "Sidebar.Settings");
        Switch push = (Switch) host.findViewById(R.id.settings_push);
        assertEquals("Push-Benachrichtigungen", push.getText().toString());
        // The switch must start off with the line row hidden; this check relies on no profile
        // being left from an earlier test.
        assertFalse(push.isChecked());
        assertEquals(View.GONE, host.findViewById(R.id.settings_push_line).getVisibility());

        push.performClick();
        // The line row becomes visible only after registration completes, so its visibility
        // signals that the device id is in the profile.
        waitFor(() -> host.findViewById(R.id.settings_push_line).getVisibility() == View.VISIBLE);
        String deviceId = MDVPushNotificationManager.getInstance().getProfile().deviceId;
        // A registered device has a non-null service set on the server even before any line is
        // subscribed.
        assertNotEquals(null, pushServer().services(deviceId));
        return deviceId;
    }

    private static PushServer pushServer()
    {
        // Looks up the push part of the server by its path prefix.
        return StandInServer.part("/push/");
    }

    private static void idle()
    {
        // Runs the tasks queued on the main looper, so click handlers and posted UI updates finish
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
