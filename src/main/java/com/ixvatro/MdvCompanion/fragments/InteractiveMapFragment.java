/*
 * Map tab screen built on the route fragment base, which supplies the map, the bottom sheet and
 * the point actions. onCreateView inflates the layout and initLayout sets the title, disables the
 * bottom sheet anchor and initializes the map. While resumed, the map runs in standard mode and
 * location listeners are active. On pause, the fragment stores its tag as the last major tab and
 * stops the map. Choosing a point as origin, destination, via or departure stores it as a global
 * value and switches to the trip overview or departures fragment. A tapped point opens a POI or
 * point sheet. If another sheet is open, the new sheet opens only after the old one reaches the
 * hidden state.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.ui.AnchorBottomSheetBehavior;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

public class InteractiveMapFragment extends AbstractRouteFragment {

    /**
     * Used as the sectionTag and written as the "LastMajorTab" preference on every pause.
     */
    public static final String TAB_TAG = "interactiveMap";

    public InteractiveMapFragment() {
        super();

        this.sectionTag = TAB_TAG;
    }

    public InteractiveMapFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);

        this.sectionTag = TAB_TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment contribute items to the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records this tab before stopping the map, so the next start can return to the map tab.
        ProfileManager.getInstance().setAppPreference("LastMajorTab", this.sectionTag);
        stopMap();
    }

    @Override
    public void onResume() {
        super.onResume();

        StateManager.getInstance().changeToState("InteractiveMap");

        // The map is restarted on each resume because onPause stops it.
        this.mdvMap.restartMap(MdvMap.MdvMapPurposeType.STANDARD);
        this.mapButtonLayout.setVisibility(View.VISIBLE);
        GlobalDataManager.getInstance().startLocationListeners(this.currentLocationOnDemandListener, Long.MAX_VALUE);

        //TODO dirty hack which aims to prevent the gray background of the view from hiding the map
        this.rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InteractiveMapFragment.this.mdvMap.hideGrayBackgroundForMap(InteractiveMapFragment.this.rootView);
            }
        }, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        this.rootView = inflater.inflate(R.layout.fragment_interactive_map, container, false);
        initLayout();

        return this.rootView;
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        toolbarContainer = (LinearLayout) getActivity().findViewById(R.id.toolbar_container);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(I18n.get("Sidebar.InteractiveMap"));
        // Runs after super.initLayout, which the bottomSheetBehavior field is expected to be set
        // by, so this screen's sheet has no anchor state.
        bottomSheetBehavior.setAnchorEnabled(false);
        initMap();
    }

    // Intentionally left empty
    @Override
    protected void setOriginToCurrentPosition() {
    }

    @Override
    protected void useOdvAsStartPoint(Odv odv) {
        super.useOdvAsStartPoint(odv);
        // The chosen point is stored before the fragment switch, so the trip overview can read it
        // under "Origin".
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        ((Companion4Activity)getActivity()).showFragment("trip_overview_2", false);
    }

    @Override
    protected void useOdvAsDestinationPoint(Odv odv) {
        super.useOdvAsDestinationPoint(odv);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
        ((Companion4Activity)getActivity()).showFragment("trip_overview_2", false);
    }

    @Override
    protected void useOdvAsDeparturePoint(Odv odv) {
        super.useOdvAsDeparturePoint(odv);
        // Uses the same "Origin" key as useOdvAsStartPoint, so picking a departure point also
        // replaces a stored trip origin.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
        ((Companion4Activity)getActivity()).showFragment("departures_2", false);
    }

    @Override
    protected void useOdvAsViaPoint(Odv odv) {
        super.useOdvAsViaPoint(odv);
        GlobalDataManager.getInstance().saveGlobalValue("Via", odv);
        ((Companion4Activity)getActivity()).showFragment("trip_overview_2", false);
    }

    @Override
    public void onPointClicked(Odv odv) {

        // Only when no sheet is showing does the tap open one at once. It opens a POI sheet only
        // if a POI filter is configured and the point type is "poi_point". Otherwise the point
        // sheet is built from odvForBottomSheet, not from the tapped odv directly.
        if (bottomSheetBehavior.getState() == AnchorBottomSheetBehavior.STATE_HIDDEN){
            super.onPointClicked(odv);
            if (CompanionAppConfig.getInstance().Companion_Poi_Filter != null && "poi_point".equals(odv.getType())) {
                showPoiSheet(odv);
            } else {
                showPointSheet(odvForBottomSheet);
            }
        } else {
            // With a sheet already visible, only the base handling runs; the new sheet is opened
            // later in onStateChanged once the current one is hidden.
            super.onPointClicked(odv);
        }
    }

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {

        // Sheet callbacks can arrive after the fragment is detached, when its views and activity
        // must not be touched.
        if(isAdded()) {

            // Hiding clears the old sheet: departure loading is aborted and both layouts emptied.
            // Then bottomSheetStatus decides whether a point or POI sheet is rebuilt for the
            // pending odvForBottomSheet.
            if (newState == AnchorBottomSheetBehavior.STATE_HIDDEN) {

                preLollipopBottomSheetHack(false);
                bottomsheetDepartureHelper.abort();
                bottomSheetHeaderLayout.removeAllViewsInLayout();
                bottomSheetContentLayout.removeAllViewsInLayout();

                if (bottomSheetStatus == BOTTOM_SHEET_POINT) {
                    showPointSheet(odvForBottomSheet);
                }
                else if (bottomSheetStatus == BOTTOM_SHEET_POI) {
                    showPoiSheet(odvForBottomSheet);
                }

            } else if (isAdded() && newState == AnchorBottomSheetBehavior.STATE_COLLAPSED) {

                // Switching the header to GONE and back to VISIBLE, plus requestLayout, forces the
                // collapsed header to be measured and laid out again.
                preLollipopBottomSheetHack(true);
                bottomSheetHeaderLayout.setVisibility(View.GONE);
                bottomSheetHeaderLayout.setVisibility(View.VISIBLE);
                rootView.requestLayout();
            }
        }
    }
}
