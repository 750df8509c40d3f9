/*
 * The base of pages that show MdvMap. Each area change asks the journey planner for the stops and
 * the enabled POI kinds in the map's bounding box. Only the latest request's answer reaches the
 * map, on the main thread. A tapped point fills one shared bottom sheet, whose buttons store the
 * point in a GlobalDataManager value and close the sheet. The location listener shows the device's
 * position, centres the map on the first fix and calls setOriginToCurrentPosition on every fix.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.poi.CompanionPoiFilter;
import com.ixvatro.MdvCompanion.poi.CompanionPoiItem;
import com.ixvatro.MdvCompanion.poi.PoiListAdapter;
import com.ixvatro.MdvCompanion.ui.AnchorBottomSheetBehavior;
import com.ixvatro.MdvCompanion.ui.BottomSheetDepartureHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * A page with the map (MdvMap): the stops and, with CompanionAppConfig.Companion_Poi_Filter, the
 * POIs of the shown area, and the device's position. A tapped point opens its sheet at the
 * bottom: the point sheet (bottomSheetStatus 2; a stop's next departures) or the POI sheet (10),
 * each offering the point as origin, destination or via, a stop also its departures; the choice
 * is stored in the global values Origin, Destination or Via. Subclasses lay out rootView with the
 * map's views and call initLayout, then initMap.
 */
public abstract class AbstractRouteFragment extends MdvFragment implements MdvMap.MdvMapListener, AnchorBottomSheetBehavior.Callback, IHttpListener
{
    /**
     * Values of bottomSheetStatus; 0 means no sheet is wanted.
     */
    protected static final int BOTTOM_SHEET_POINT = 2;
    protected static final int BOTTOM_SHEET_POI = 10;

    protected View rootView;
    protected MdvMap mdvMap;
    protected View mapButtonLayout;
    protected LinearLayout toolbarContainer;
    protected AnchorBottomSheetBehavior bottomSheetBehavior;
    /**
     * Set on a tap before the sheet opens, and reset to 0 when a point is used or Back closes the
     * sheet.
     */
    protected int bottomSheetStatus;
    protected Odv odvForBottomSheet;
    /**
     * Loads and shows the departures in a stop's sheet; stopMap aborts it.
     */
    protected final BottomSheetDepartureHelper bottomsheetDepartureHelper = new BottomSheetDepartureHelper();
    protected LinearLayout bottomSheetHeaderLayout;
    protected LinearLayout bottomSheetContentLayout;

    /**
     * HTTP answers are handed to the main thread through this handler before the map is touched.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The latest points request; answers to any other request are ignored.
     */
    private CoordRequest pointsRequest;
    /**
     * False until the first position fix after initMap; that fix also centres the map.
     */
    private boolean positioned;

    /** Shows each new position on the map, centred there at the first. */
    protected final LocationListener currentLocationOnDemandListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            mdvMap.setCurrentPosition(location.getLongitude(), location.getLatitude());
            if (!positioned)
            {
                positioned = true;
                mdvMap.setCenter(location.getLongitude(), location.getLatitude());
            }
            setOriginToCurrentPosition();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    };

    /**
     * Fragments re-created by the system need a no-argument constructor.
     */
    public AbstractRouteFragment()
    {
    }

    public AbstractRouteFragment(AppFragmentController appFragmentController)
    {
        super(appFragmentController);
    }

    /**
     * rootView must be inflated before this call; the behaviour takes this fragment as its
     * callback.
     */
    @Override
    protected void initLayout()
    {
        super.initLayout();
        mdvMap = (MdvMap) rootView.findViewById(R.id.mdv_map);
        mapButtonLayout = rootView.findViewById(R.id.map_button_layout);
        bottomSheetHeaderLayout = (LinearLayout) rootView.findViewById(R.id.map_sheet_header);
        bottomSheetContentLayout = (LinearLayout) rootView.findViewById(R.id.map_sheet_content);
        bottomSheetBehavior = new AnchorBottomSheetBehavior(rootView.findViewById(R.id.map_bottom_sheet), bottomSheetHeaderLayout, bottomSheetContentLayout, this);
    }

    /** Centres the map where the configuration says and joins its buttons. */
    protected void initMap()
    {
        // Reset so the first fix after a restart centres the map again.
        positioned = false;
        mdvMap.setMapListener(this);
        // Starts at the configured centre until a position arrives.
        mdvMap.setCenter(AppConfig.getInstance().Map_Center_X, AppConfig.getInstance().Map_Center_Y);
        rootView.findViewById(R.id.map_zoom_in).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mdvMap.zoom(2);
            }
        });
        rootView.findViewById(R.id.map_zoom_out).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mdvMap.zoom(0.5);
            }
        });
        View poiButton = rootView.findViewById(R.id.map_poi_filter);
        // Without a POI filter in the configuration the button is hidden, so showPoiFilter always
        // has a filter.
        poiButton.setVisibility(CompanionAppConfig.getInstance().Companion_Poi_Filter == null ? View.GONE : View.VISIBLE);
        poiButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPoiFilter();
            }
        });
    }

    protected void stopMap()
    {
        mdvMap.stopMap();
        // Stops the location updates this listener receives.
        GlobalDataManager.getInstance().stopLocationListeners(currentLocationOnDemandListener);
        bottomsheetDepartureHelper.abort();
        // Cleared so an answer still on its way fails the check in onResponseReceived and is
        // dropped.
        pointsRequest = null;
    }

    /** Called with each new position of the device. */
    protected abstract void setOriginToCurrentPosition();

    /** The POI kinds to show, each with a checkbox; the map asks again when the dialog closes. */
    private void showPoiFilter()
    {
        CompanionPoiFilter filter = CompanionAppConfig.getInstance().Companion_Poi_Filter;
        final PoiListAdapter adapter = new PoiListAdapter(getActivity(), R.layout.poi_list_row);
        adapter.addAll(filter.getPoiItems());
        adapter.setClickListener(new PoiListAdapter.PoiListAdapterListener()
        {
            @Override
            public void onRowclicked(int position)
            {
                CompanionPoiItem item = adapter.getItem(position);
                // Toggles the item in place; the change counts for the next request.
                item.setEnabled(!item.isEnabled());
                adapter.notifyDataSetChanged();
            }
        });
        new AlertDialog.Builder(getActivity()).setTitle(I18n.get("Map.PoiFilter")).setAdapter(adapter, null)
                .setPositiveButton(R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Dismissing, by OK or otherwise, asks again for the current area with the
                        // new enabled kinds.
                        onAreaChanged(mdvMap);
                    }
                }).show();
    }

    @Override
    public void onAreaChanged(MdvMap map)
    {
        // The four corners of the box are passed on in the order the map returns them.
        double[] box = map.getBoundingBox();
        CompanionPoiFilter filter = CompanionAppConfig.getInstance().Companion_Poi_Filter;
        // Without a filter, no POI kinds are asked for and the hierarchy flag is false.
        pointsRequest = new CoordRequest(box[0], box[1], box[2], box[3], filter == null ? null : filter.getEnabledPois(),
                filter != null && filter.isUsingPoiHierarchy(), this);
        pointsRequest.start();
    }

    @Override
    public void onResponseReceived(final HttpRequest answered)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Answers to requests a later area change replaced are dropped, so an old area
                // never overwrites a newer one.
                if (answered == pointsRequest)
                {
                    mdvMap.setPoints(pointsRequest.getPoints());
                }
            }
        });
    }

    @Override
    public void onAborted(HttpRequest request)
    {
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {
    }

    /**
     * Remembers the tapped point and the sheet it needs; an open sheet is hidden first, and its
     * callback (onStateChanged) opens the new one.
     */
    @Override
    public void onPointClicked(Odv odv)
    {
        odvForBottomSheet = odv;
        // A "poi_point" gets the POI sheet only when a filter is configured; any other point gets
        // the point sheet.
        boolean poi = CompanionAppConfig.getInstance().Companion_Poi_Filter != null && "poi_point".equals(odv.getType());
        bottomSheetStatus = poi ? BOTTOM_SHEET_POI : BOTTOM_SHEET_POINT;
        // If the sheet is already hidden, no state change happens here.
        if (bottomSheetBehavior.getState() != AnchorBottomSheetBehavior.STATE_HIDDEN)
        {
            bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_HIDDEN);
        }
    }

    protected void showPointSheet(Odv odv)
    {
        showSheet(odv, BOTTOM_SHEET_POINT);
        // The departures go into the content area that showSheet has just cleared.
        bottomsheetDepartureHelper.show(odv, bottomSheetContentLayout);
    }

    protected void showPoiSheet(Odv odv)
    {
        showSheet(odv, BOTTOM_SHEET_POI);
    }

    private void showSheet(final Odv odv, int status)
    {
        odvForBottomSheet = odv;
        bottomSheetStatus = status;
        // Both areas are emptied so no views of the previous point remain.
        bottomSheetHeaderLayout.removeAllViews();
        bottomSheetContentLayout.removeAllViews();
        // With attachToRoot true, inflate returns the header layout itself; the lookups below
        // search it.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.map_sheet_header, bottomSheetHeaderLayout, true);
        ((TextView) header.findViewById(R.id.map_sheet_title)).setText(odv.getNameWithoutPlatform());
        View.OnClickListener actions = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getId() == R.id.map_as_origin)
                {
                    useOdvAsStartPoint(odv);
                }
                else if (v.getId() == R.id.map_as_destination)
                {
                    useOdvAsDestinationPoint(odv);
                }
                else if (v.getId() == R.id.map_as_via)
                {
                    useOdvAsViaPoint(odv);
                }
                else
                {
                    // Only the departures button reaches this branch, since just four buttons
                    // share this listener.
                    useOdvAsDeparturePoint(odv);
                }
            }
        };
        for (int id : new int[] {R.id.map_as_origin, R.id.map_as_destination, R.id.map_as_via, R.id.map_departures})
        {
            header.findViewById(id).setOnClickListener(actions);
        }
        // Only stops offer departures; on a POI sheet the button is hidden.
        header.findViewById(R.id.map_departures).setVisibility(status == BOTTOM_SHEET_POINT ? View.VISIBLE : View.GONE);
        // Collapsed shows the header with its buttons first.
        bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_COLLAPSED);
    }

    /** Before Lollipop the sheet cannot lie above the map's buttons: they give way while it shows. */
    protected void preLollipopBottomSheetHack(boolean sheetShown)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // On Lollipop and later the buttons stay visible.
            mapButtonLayout.setVisibility(sheetShown ? View.GONE : View.VISIBLE);
        }
    }

    protected void useOdvAsStartPoint(Odv odv)
    {
        useOdv("Origin", odv);
    }

    protected void useOdvAsDestinationPoint(Odv odv)
    {
        useOdv("Destination", odv);
    }

    protected void useOdvAsViaPoint(Odv odv)
    {
        useOdv("Via", odv);
    }

    protected void useOdvAsDeparturePoint(Odv odv)
    {
        // Writes Origin too; DepartureFragment2 takes its stop from that value on its next
        // onResume.
        useOdv("Origin", odv);
    }

    /** Keeps the point among the recent places, stores it under the key and closes the sheet. */
    private void useOdv(String key, Odv odv)
    {
        // Kept among the recent places before it is stored.
        ProfileManager.getInstance().updateLastOdv(odv);
        GlobalDataManager.getInstance().saveGlobalValue(key, odv);
        // 0 marks that no sheet is to be shown once this one is hidden.
        bottomSheetStatus = 0;
        bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_HIDDEN);
    }

    /** Back closes an open sheet. */
    @Override
    public boolean onBackClick()
    {
        // With the sheet hidden, Back goes on to the activity.
        if (bottomSheetBehavior.getState() == AnchorBottomSheetBehavior.STATE_HIDDEN)
        {
            return false;
        }
        bottomSheetStatus = 0;
        bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_HIDDEN);
        return true;
    }
}
