/*
 * Builds one tappable row per configured plan path when the view is created, each titled by
 * title(). A tap loads that asset as a bitmap into planView and swaps the list for the image. The
 * list and the image share the screen with one visible at a time, and onBackClick uses planView's
 * visibility to tell which one is shown.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * The network plans page: the plans AppConfig.Map_NetworkPlans names (image paths in the assets),
 * each listed by its file name; a tap shows the plan, back goes to the list.
 */
public class NetworkPlansFragment extends MdvFragment
{
    public static final String TAB_TAG = "networkPlans";

    private LinearLayout list;
    private ImageView planView;

    public NetworkPlansFragment()
    {
        this.sectionTag = TAB_TAG;
    }

    public NetworkPlansFragment(AppFragmentController appFragmentController)
    {
        super(appFragmentController);
        this.sectionTag = TAB_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_network_plans, container, false);
        initLayout();
        list = (LinearLayout) rootView.findViewById(R.id.network_plan_list);
        planView = (ImageView) rootView.findViewById(R.id.network_plan_image);
        for (final String plan : AppConfig.getInstance().Map_NetworkPlans)
        {
            // Reuses the journey row layout, whose root must be a TextView for this cast.
            TextView row = (TextView) inflater.inflate(R.layout.journey_row, list, false);
            row.setText(title(plan));
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showPlan(plan);
                }
            });
            list.addView(row);
        }
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setActionBarTitle(I18n.get("Sidebar.NetworkPlans"));
        StateManager.getInstance().changeToState("NetworkPlans");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ProfileManager.getInstance().setAppPreference("LastMajorTab", this.sectionTag);
    }

    /** Back from a shown plan goes to the list. */
    @Override
    public boolean onBackClick()
    {
        // Returning false while the list is shown leaves the back press to the caller.
        if (planView.getVisibility() != View.VISIBLE)
        {
            return false;
        }
        planView.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        // Restores the page title that showPlan replaced with the plan's name.
        setActionBarTitle(I18n.get("Sidebar.NetworkPlans"));
        return true;
    }

    private void showPlan(String plan)
    {
        // Try-with-resources closes the stream once the image is decoded.
        try (InputStream in = getActivity().getAssets().open(plan))
        {
            planView.setImageBitmap(BitmapFactory.decodeStream(in));
        }
        catch (IOException ex)
        {
            MDVLogger.w("NetworkPlans", "no plan " + plan, ex);
            // On a missing or unreadable asset, the list stays shown and nothing else changes.
            return;
        }
        list.setVisibility(View.GONE);
        planView.setVisibility(View.VISIBLE);
        setActionBarTitle(title(plan));
    }

    private static String title(String plan)
    {
        // Drops the folder part and the last extension: "plans/city/tram.network.png" gives
        // "tram.network", and "map" stays "map".
        String name = plan.substring(plan.lastIndexOf('/') + 1);
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }
}
