package com.ixvatro.MdvCompanion.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * The settings page: contacts in the stop search (app preference UseContacts.Enabled, which
 * MdvFragment.useContactCheck reads) and the taxi option, kept by the configuration
 * (CompanionAppConfig.check/setCustomTaxiMOTOption) in the app's default shared preferences.
 */
public class SettingsFragment extends MdvFragment
{
    public static final String TAB_TAG = "settings";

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
        contacts.setChecked(useContacts == null || "true".equalsIgnoreCase(useContacts));
        contacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                ProfileManager.getInstance().setAppPreference("UseContacts.Enabled", String.valueOf(isChecked));
            }
        });

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Switch taxi = (Switch) rootView.findViewById(R.id.settings_taxi);
        taxi.setText(I18n.get("Settings.Taxi"));
        taxi.setChecked(CompanionAppConfig.getInstance().checkCustomTaxiMOTOption(preferences));
        taxi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                SharedPreferences.Editor editor = preferences.edit();
                CompanionAppConfig.getInstance().setCustomTaxiMOTOption(editor, isChecked);
                editor.apply();
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setActionBarTitle(I18n.get("Sidebar.Settings"));
        StateManager.getInstance().changeToState("Settings");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ProfileManager.getInstance().setAppPreference("LastMajorTab", this.sectionTag);
    }
}
