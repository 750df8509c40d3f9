/*
 * Fills the info page once, when its view is created, with the app label, the installed version
 * name and the localized help text. On each resume it sets the title and the state; on pause it
 * records its tag as LastMajorTab.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.profile.ProfileManager;

/** The info page: the app's name and version and the help text. */
public class HelpFormFragment extends MdvFragment
{
    public static final String TAB_TAG = "info";

    public HelpFormFragment()
    {
        this.sectionTag = TAB_TAG;
    }

    public HelpFormFragment(AppFragmentController appFragmentController)
    {
        super(appFragmentController);
        this.sectionTag = TAB_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        initLayout();
        String version;
        try
        {
            // The version comes from the package manager's record for this app's own package.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // If the package is not found, the label reads just the localized version word
            // followed by a space.
            version = "";
        }
        ((TextView) rootView.findViewById(R.id.help_app_name)).setText(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()));
        ((TextView) rootView.findViewById(R.id.help_version)).setText(I18n.get("Info.Version") + " " + version);
        ((TextView) rootView.findViewById(R.id.help_text)).setText(I18n.get("Info.Help"));
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setActionBarTitle(I18n.get("Sidebar.Info"));
        StateManager.getInstance().changeToState("Info");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ProfileManager.getInstance().setAppPreference("LastMajorTab", this.sectionTag);
    }
}
