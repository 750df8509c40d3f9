/*
 * Sets up the client's sidebar activity. Before the base activity is created it sets the app
 * configuration, crash reporting, the ticketing backend and the UI language. On a start where no
 * stored flag exists, it then rewrites short stop IDs in the saved profile. initSidebarItems fills
 * the adapter with fragment-backed entries plus a ticketing entry that has no fragment. When the
 * base class declines a selection, onSidebarItemSelected opens the ticketing activity for that
 * entry.
 */
package com.ixvatro.AVVCompanion;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.ixvatro.MdvCompanion.Companion4Activity;
import com.ixvatro.MdvCompanion.fragments.DepartureFragment2;
import com.ixvatro.MdvCompanion.fragments.DisruptionFragment2;
import com.ixvatro.MdvCompanion.fragments.HelpFormFragment;
import com.ixvatro.MdvCompanion.fragments.NetworkPlansFragment;
import com.ixvatro.MdvCompanion.fragments.SettingsFragment;
import com.ixvatro.MdvCompanion.fragments.TripFragment;
import com.ixvatro.MdvCompanion.ui.SidebarAdapter;
import com.ixvatro.MdvCompanion.ui.SidebarItem;
import com.ixvatro.MdvCompanion.ui.SidebarMenuItem;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLib;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class AVVSidebarActivity extends Companion4Activity
{
    /**
     * Title for the dialog with id 99; being final, it keeps its initial value for the activity's
     * whole lifetime.
     */
    private final String dialogMessage = "";

    @Override
    protected void initSidebarItems(SidebarAdapter adapter)
    {
        // Items are added in this sequence; each pairs an I18n label key, an icon looked up by
        // resource name and the fragment it shows.
        SidebarMenuItem itemTrips = new SidebarMenuItem("Sidebar.Trips", ImageHelper.getDrawableId(this, "sidebar_trips_vec"), new TripFragment(this));
        adapter.add(itemTrips);

        SidebarMenuItem itemDepartures = new SidebarMenuItem("Sidebar.Departures", ImageHelper.getDrawableId(this, "sidebar_departures_vec"), new DepartureFragment2(this));
        adapter.add(itemDepartures);

        SidebarMenuItem itemDisruptions = new SidebarMenuItem("Sidebar.Disruptions", ImageHelper.getDrawableId(this, "sidebar_disruption_2_vec"), new DisruptionFragment2(this));
        adapter.add(itemDisruptions);

        // The ticketing entry carries no fragment; onSidebarItemSelected recognises it only by
        // this label key, so the two strings must stay equal.
        SidebarMenuItem itemTicketing = new SidebarMenuItem("Sidebar.Ticketing", ImageHelper.getBitmap(this, "menu_icon_tickets"), null);
        adapter.add(itemTicketing);


        // Network plans are offered only when the configuration lists at least one plan; a null or
        // empty array leaves the entry out.
        if(AppConfig.getInstance().Map_NetworkPlans!=null && AppConfig.getInstance().Map_NetworkPlans.length>0)
        {
            SidebarMenuItem itemNetworkPlans = new SidebarMenuItem("Sidebar.NetworkPlans", ImageHelper.getDrawableId(this, "sidebar_netplans_vec"), new NetworkPlansFragment(this));
            adapter.add(itemNetworkPlans);
        }

        SidebarMenuItem itemSettings = new SidebarMenuItem("Sidebar.Settings", ImageHelper.getDrawableId(this, "sidebar_settings_vec"), new SettingsFragment());
        adapter.add(itemSettings);

        SidebarMenuItem itemInfo = new SidebarMenuItem("Sidebar.Info", ImageHelper.getBitmap(this, "info"), new HelpFormFragment(this));
        adapter.add(itemInfo);

        // Runs after every built-in entry has been added.
        initAdditionalSidebarItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Configuration, crash reporting, ticketing backend, derived ticketing class and language
        // are all set before super.onCreate runs.
        AppConfig.init(new AVVAppConfig());

        Fabric.with(this, new Crashlytics());

        RenteroLibrary.setBackend(this, "avv-live");
        // Registers AVVEOSUptradeLib by its fully qualified class name, not by an instance.
        RendaViaLib.RENDAVIA_DERIVED_CLASS = AVVEOSUptradeLib.class.getName();

        String language = getResources().getString(R.string.client_language);
        I18n.setLanguage(language);

        super.onCreate(savedInstanceState);

        // efa 10 update stop ids
        if(!ProfileManager.getInstance().hasAppPreference("AVV_EFA10_STOP_CONVERSION"))
        {
            updateEFAStopIDs();
        }
    }

    /**
     * Converts stop IDs in favourite locations, recent locations, favourite trips and recent
     * trips. A stop or any-stop Odv whose ID has fewer than six characters gets 2000000 added to
     * both its ID and its stateless ID, e.g. "4711" becomes "2004711". Other types, and IDs of six
     * or more characters, are left unchanged. A non-numeric ID makes Integer.parseInt throw
     * NumberFormatException, which ends the method before the flag is written.
     */
    private void updateEFAStopIDs()
    {
        // favorite odvs
        ArrayList<FavoriteOdv> l_Favorites = new ArrayList<>();

        for(FavoriteOdv l_Favourite : ProfileManager.getInstance().getFavoriteOdvs())
        {
            // The length check looks at the ID alone; the stateless ID is converted whenever the
            // ID qualifies.
            if((Odv.TYPE_ODV_STOP.equals(l_Favourite.getType()) || Odv.TYPE_ODV_ANY_STOP.equals(l_Favourite.getType())) && l_Favourite.getID().length()<6)
            {
                l_Favourite.setID(""+(Integer.parseInt(l_Favourite.getID())+2000000));
                l_Favourite.setStatelessID(""+(Integer.parseInt(l_Favourite.getStatelessID())+2000000));
            }

            l_Favorites.add(l_Favourite);
        }

        ProfileManager.getInstance().updateFavoriteOdvs(l_Favorites);

        // last odv
        ArrayList<Odv> l_LastOdv = new ArrayList<>(ProfileManager.getInstance().getLastOdvs());

        ProfileManager.getInstance().clearOdvHistory();

        for(Odv l_OdvItem : l_LastOdv)
        {
            if((Odv.TYPE_ODV_STOP.equals(l_OdvItem.getType()) || Odv.TYPE_ODV_ANY_STOP.equals(l_OdvItem.getType())) && l_OdvItem.getID().length()<6)
            {
                l_OdvItem.setID(""+(Integer.parseInt(l_OdvItem.getID())+2000000));
                l_OdvItem.setStatelessID(""+(Integer.parseInt(l_OdvItem.getStatelessID())+2000000));
            }

            ProfileManager.getInstance().updateLastOdv(l_OdvItem);
        }

        // favorite trips
        ArrayList<FavoriteConnection> l_FavoriteConnections = new ArrayList<>();

        // Origin and destination are checked independently, so a trip may have one endpoint
        // converted, both, or neither.
        for(FavoriteConnection l_Favourite : ProfileManager.getInstance().getFavoriteTrips())
        {
            Odv l_Origin = l_Favourite.getOrigin();
            Odv l_Destination = l_Favourite.getDestination();

            if((Odv.TYPE_ODV_STOP.equals(l_Origin.getType()) || Odv.TYPE_ODV_ANY_STOP.equals(l_Origin.getType())) && l_Origin.getID().length()<6)
            {
                l_Origin.setID(""+(Integer.parseInt(l_Origin.getID())+2000000));
                l_Origin.setStatelessID(""+(Integer.parseInt(l_Origin.getStatelessID())+2000000));
            }

            if((Odv.TYPE_ODV_STOP.equals(l_Destination.getType()) || Odv.TYPE_ODV_ANY_STOP.equals(l_Destination.getType())) && l_Destination.getID().length()<6)
            {
                l_Destination.setID(""+(Integer.parseInt(l_Destination.getID())+2000000));
                l_Destination.setStatelessID(""+(Integer.parseInt(l_Destination.getStatelessID())+2000000));
            }

            l_FavoriteConnections.add(l_Favourite);
        }

        ProfileManager.getInstance().updateFavoriteTrips(l_FavoriteConnections);

        // last trips
        ArrayList<Connection> l_LastConn = new ArrayList<>(ProfileManager.getInstance().getLastTrips());

        ProfileManager.getInstance().clearTripHistory();

        for(Connection l_ConItem : l_LastConn)
        {
            Odv l_Origin = l_ConItem.getOrigin();
            Odv l_Destination = l_ConItem.getDestination();

            if((Odv.TYPE_ODV_STOP.equals(l_Origin.getType()) || Odv.TYPE_ODV_ANY_STOP.equals(l_Origin.getType())) && l_Origin.getID().length()<6)
            {
                l_Origin.setID(""+(Integer.parseInt(l_Origin.getID())+2000000));
                l_Origin.setStatelessID(""+(Integer.parseInt(l_Origin.getStatelessID())+2000000));
            }

            if((Odv.TYPE_ODV_STOP.equals(l_Destination.getType()) || Odv.TYPE_ODV_ANY_STOP.equals(l_Destination.getType())) && l_Destination.getID().length()<6)
            {
                l_Destination.setID(""+(Integer.parseInt(l_Destination.getID())+2000000));
                l_Destination.setStatelessID(""+(Integer.parseInt(l_Destination.getStatelessID())+2000000));
            }

            ProfileManager.getInstance().updateLastTrip(l_Origin, l_Destination);
        }

        // Written last, so the flag is set only after all four collections were processed.
        ProfileManager.getInstance().setAppPreference("AVV_EFA10_STOP_CONVERSION", "true");
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog retDialog = null;

        // Id 99 gets a themed dialog titled with dialogMessage, shown before it is returned.
        if(id==99)
        {
            retDialog = new Dialog(this, R.style.MdvDialogTheme);
            retDialog.setTitle(this.dialogMessage);

            retDialog.show();
        }
        else
        {
            retDialog = super.onCreateDialog(id);
        }

        return retDialog;
    }

    @Override
    protected boolean onSidebarItemSelected(SidebarAdapter adapter, int position)
    {
        // A false result means the base class did not handle the position; only then is the
        // ticketing entry checked.
        boolean retVal = super.onSidebarItemSelected(adapter, position);

        if(retVal==false)
        {
            SidebarItem item = adapter.getItem(position);

            if(item.getLabelKey().equals("Sidebar.Ticketing"))
            {
                this.showEOSTicketing();
            }
        }

        // Returns true in every case, even when neither the base class nor the ticketing check
        // handled the item.
        return true;
    }

    @Override
    protected void showEOSTicketing()
    {
        startActivity(new Intent(this, RenteroActivity.class));
    }
}
