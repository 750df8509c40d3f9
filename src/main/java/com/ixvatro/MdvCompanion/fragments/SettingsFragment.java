/*
 * Builds the settings switches when the view is created. The contacts switch writes its state
 * straight to the app preference. The push part works through MDVPushNotificationManager: the
 * switch starts registration or profile deletion, and subscriptions change both from the
 * line-search result in onResume and from taps on line rows. Answers arrive at pushListener, which
 * redraws through showPushState from the stored profile, so the screen follows the stored
 * registration rather than the switch's own state.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.GoogleCloudMessagingManager;
import com.ixvatro.efa.profile.MDVPushNotificationManager;
import com.ixvatro.efa.profile.ProfileManager;

import org.apache.http.HttpResponse;

import java.io.IOException;

/**
 * The settings page: contacts in the stop search (app preference UseContacts.Enabled, which
 * MdvFragment.useContactCheck reads; switched on, it asks for the contacts permission) and, when
 * the configuration turns them on, push notifications with the lines they are sent for.
 */
public class SettingsFragment extends MdvFragment
{
    public static final String TAB_TAG = "settings";
    /**
     * The global value through which the line search hands this page's onResume a line to
     * subscribe to.
     */
    private static final String NOTIFICATION_LINE = "SelectedLineForNotification";

    private Switch pushSwitch;
    private View pushLine;
    private LinearLayout pushLines;

    public SettingsFragment()
    {
        this.sectionTag = TAB_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        initLayout();
        Switch contacts = (Switch) rootView.findViewById(R.id.settings_contacts);
        contacts.setText(I18n.get("Settings.UseContacts"));
        String useContacts = ProfileManager.getInstance().getAppPreference("UseContacts.Enabled");
        // An unset preference counts as on; otherwise only "true" in any letter case does. So null
        // and "TRUE" check the switch, while "false" or "no" leave it off.
        contacts.setChecked(useContacts == null || "true".equalsIgnoreCase(useContacts));
        // The listener is set after setChecked, so the initial state neither writes the preference
        // nor asks for the permission.
        contacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                ProfileManager.getInstance().setAppPreference("UseContacts.Enabled", String.valueOf(isChecked));
                if (isChecked)
                {
                    askForContacts();
                }
            }
        });

        pushSwitch = (Switch) rootView.findViewById(R.id.settings_push);
        pushLine = rootView.findViewById(R.id.settings_push_line);
        pushLines = (LinearLayout) rootView.findViewById(R.id.settings_push_lines);
        // With push turned off in the configuration, the three push views are hidden and never
        // wired.
        if (CompanionAppConfig.getInstance().Custom_PushNotification_Enabled)
        {
            initPushNotifications();
        }
        else
        {
            pushSwitch.setVisibility(View.GONE);
            pushLine.setVisibility(View.GONE);
            pushLines.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * The push switch registers this device's token at the push server (on) or deletes its profile
     * there (off); while on, lines picked in the line search (global value
     * SelectedLineForNotification) are subscribed and a tap on one unsubscribes it.
     */
    private void initPushNotifications()
    {
        pushSwitch.setText(I18n.get("Settings.PushNotifications"));
        ((TextView) pushLine).setText(I18n.get("Settings.PushNotificationLine"));
        pushLine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity is cast to the controller that receives the page command.
                LineSuggestFragment lineSearch = new LineSuggestFragment((AppFragmentController) getActivity());
                // Redirects the picked line to NOTIFICATION_LINE, which onResume turns into a
                // subscription.
                lineSearch.globalValueSaveKey = NOTIFICATION_LINE;
                Command cmd = new Command(COMMAND_SHOW_LOWER_PAGE);
                cmd.setParameter(PARAMETER_PAGE, lineSearch);
                cmd.setParameter(PARAMETER_ADD_TO_BACKSTACK, true);
                ((AppFragmentController) getActivity()).onCommandTriggered(SettingsFragment.this, cmd);
            }
        });
        // Drawn before the switch listener is attached, so this first setChecked starts nothing.
        showPushState();
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                // showPushState calls setChecked after every answer. When the switch already
                // matches the stored registration this returns early, so a redraw does not start a
                // registration or deletion again.
                if (isChecked == isPushRegistered())
                {
                    return;
                }
                // Records which action is pending before the request is sent.
                ProfileManager.getInstance().setAppPreference(MDVPushNotificationManager.REGISTRATION_WAITING_ACTION, isChecked ? "enable" : "disable");
                if (isChecked)
                {
                    // The application context is passed because the background work outlives this
                    // call and may outlive the page.
                    registerPushToken(getActivity().getApplicationContext());
                }
                else
                {
                    MDVPushNotificationManager.getInstance().deleteProfile(pushListener);
                }
            }
        });
    }

    /** Asks the push service for the token, then registers it at the push server. */
    private void registerPushToken(final Context context)
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                try
                {
                    // doInBackground runs off the main thread; the token is requested with the
                    // configured sender id.
                    return GoogleCloudMessagingManager.getInstance().register(context, AppConfig.getInstance().FCM_SenderId);
                }
                catch (IOException e)
                {
                    MDVLogger.w("SettingsFragment", "no push token", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token)
            {
                // Without a token nothing is sent, and the redraw puts the switch back to the
                // stored, unregistered state.
                if (token == null)
                {
                    showPushState();
                    return;
                }
                // The token is stored on the manager before registering; the server's answer then
                // reaches pushListener.
                MDVPushNotificationManager.getInstance().regId = token;
                MDVPushNotificationManager.getInstance().registerForPushNotification(pushListener, false);
            }
        }.execute();
    }

    private static boolean isPushRegistered()
    {
        // A profile with a device id counts as registered.
        return MDVPushNotificationManager.getInstance().getProfile().deviceId != null;
    }

    /** The switch as the stored profile says; while on, the line search and the subscribed lines. */
    private void showPushState()
    {
        boolean registered = isPushRegistered();
        pushSwitch.setChecked(registered);
        pushLine.setVisibility(registered ? View.VISIBLE : View.GONE);
        // The rows are rebuilt on each call, so repeated redraws do not duplicate lines.
        pushLines.removeAllViews();
        if (!registered)
        {
            return;
        }
        for (final Line line : ProfileManager.getInstance().getCompanionNotificationLines())
        {
            TextView row = new TextView(getActivity());
            row.setPadding(0, 8, 0, 8);
            // The row text is the line number and destination, for example "7 Airport".
            row.setText(line.getNumber() + " " + line.getDestination());
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The row stays until pushListener's answer triggers a redraw from the stored
                    // lines.
                    MDVPushNotificationManager.getInstance().unsubscribeToALine(line, pushListener);
                }
            });
            pushLines.addView(row);
        }
    }

    /** Answers come on a worker thread; a deleted profile takes its subscribed lines with it. */
    private final MDVPushNotificationManager.MDVPushNotificationResponseListener pushListener = new MDVPushNotificationManager.MDVPushNotificationResponseListener()
    {
        @Override
        public void onResponse(String url, HttpResponse response, String data)
        {
            // Only a profile deletion answered with HTTP 200 touches the stored lines; a null
            // response is checked before its status is read.
            if (MDVPushNotificationManager.URL_DELETE_PROFILE.equals(url) && response != null && response.getStatusLine().getStatusCode() == 200)
            {
                ProfileManager.getInstance().updateCompanionNotificationLines(ProfileManager.getInstance().getCompanionNotificationLines(), false);
            }
            // The page may be detached when the answer comes, so nothing is posted without an
            // activity.
            Activity activity = getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again on the UI thread, because the page may detach between
                        // posting and running.
                        if (isAdded())
                        {
                            showPushState();
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        Line line = (Line) GlobalDataManager.getInstance().getGlobalValue(NOTIFICATION_LINE);
        if (line != null)
        {
            // Removed before subscribing, so a later resume does not subscribe the same line
            // again.
            GlobalDataManager.getInstance().removeGlobalValue(NOTIFICATION_LINE);
            MDVPushNotificationManager.getInstance().subscribeToALine(line, pushListener);
        }
        setActionBarTitle(I18n.get("Sidebar.Settings"));
        StateManager.getInstance().changeToState("Settings");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Records this page's tag under LastMajorTab.
        ProfileManager.getInstance().setAppPreference("LastMajorTab", this.sectionTag);
    }
}
