/*
 * Lists the stored favorites, or a single placeholder row when there are none, and handles taps
 * and long taps. Opening an entry first switches the region to the entry's KVP via RegionSwitcher,
 * with this fragment as the listener. Type 2 entries are loaded into StateMachine as a connection
 * and shown with fragment 14. Type 4 entries are loaded as a stop and shown with fragment 22. Type
 * 1 work is deferred: pendingAction and selectedEntry carry it to onHtdRegionChanged, which
 * applies the tariff parameters. A long tap opens a choice list, and onDialogResult dispatches on
 * the chosen string id and on which dialog field sent it.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import de.norlalin.htd.android.lib.adapter.PermissionHelper;
import de.norlalin.htd.android.lib.config.ConfigLoader;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.LocationPoint;
import de.norlalin.htd.android.lib.hsm.StateMachine;
import de.norlalin.htd.android.lib.pauswahl.obj.PauswahlFragmentFactory;
import de.norlalin.htd.android.lib.util.ChoiceDialog;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.HtdRegionListener;
import de.norlalin.htd.android.lib.util.RegionSwitcher;

public class FavoritenFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogResultListener, HtdRegionListener {
    private ListView listView = null;
    /**
     * Indexes match list positions only in the non-empty case. For an empty list, a placeholder
     * adapter is used and the item listeners are removed.
     */
    private List favorites = null;

    /**
     * Each entry type has its own dialog field (1 row, 2 entry, 4 action), so onDialogResult can
     * tell the entry kind by dialog identity.
     */
    private ChoiceDialog rowDialog = null;
    private ChoiceDialog entryDialog = null;
    private ChoiceDialog actionDialog = null;
    /**
     * Set on every tap or long tap and cleared after most actions. It stays set for type 1 because
     * onHtdRegionChanged still needs it.
     */
    private Favorite selectedEntry = null;

    /**
     * A value of 1 tells onHtdRegionChanged to apply the selected favorite's tariff parameters; it
     * is reset to 0 after each region change.
     */
    private int pendingAction = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called for the base logging and analytics only; its returned view is discarded.
        super.onCreateView(inflater, container, savedInstanceState);

        View layout = inflater.inflate(R.layout.frag_list, container, false);

        this.listView = (ListView) layout.findViewById(R.id.main_listview);
        return layout;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reloads the list on every resume, so changes made on other screens appear.
     */
    public void onResume() {
        super.onResume();
        refreshList();
        updateTitle(getString(R.string.menu_Favoriten));
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        this.selectedEntry = (Favorite) this.favorites.get(position);

        BaseFragment nextFragment = null;

        switch(this.selectedEntry.getType()) {
            // Only the region switch happens here; the rest continues in onHtdRegionChanged, so
            // selectedEntry must stay set.
            case 1:
                this.pendingAction = 1;
                openEntry(this.selectedEntry);
                break;
            case 2:
                // onHtdRegionChanged calls StateMachine.reset, so where that callback falls
                // relative to the loads below decides what StateMachine holds.
                openEntry(this.selectedEntry);
                StateMachine.loadConnection(this.selectedEntry);
                nextFragment = StateMachine.createFragment(14);
                this.selectedEntry = null;
                break;
            case 4:
                openEntry(this.selectedEntry);
                StateMachine.loadStop(this.selectedEntry);
                // Stop favorites open at the current time rather than any stored time.
                StateMachine.setTime(Calendar.getInstance());
                StateMachine.setCurrentTime(true);
                nextFragment = StateMachine.createFragment(22);
                this.selectedEntry = null;
                break;
            default:
                this.selectedEntry = null;
                break;
        }

        if (nextFragment != null) {
            super.showFragment(nextFragment);
        }
    }

    /**
     * An empty result shows the placeholder built by addEmptyEntry, with both item listeners
     * removed so tapping it does nothing. Otherwise a new FavoritenAdapter is attached, with this
     * fragment handling clicks.
     */
    private void refreshList() {
        this.favorites = DatabaseHelper.getInstance(getActivity()).getFavorites();

        if(this.favorites.size() == 0) {
            addEmptyEntry();

            SimpleAdapter sA = new SimpleAdapter(getActivity(), this.menuItems, R.layout.menu_row_text_only, new String[]{"title"}, new int[]{R.id.txt_title});

            this.listView.setAdapter(sA);
            this.listView.setFocusable(false);
            this.listView.setOnItemClickListener(null);
            this.listView.setOnItemLongClickListener(null);
        }

        else {
            FavoritenAdapter favAdapter = new FavoritenAdapter(getActivity(), this.favorites, R.layout.favoriten_listitem);

            this.listView.setAdapter(favAdapter);
            this.listView.setOnItemClickListener(this);
            this.listView.setOnItemLongClickListener(this);
        }
    }

    /**
     * Builds two parallel vectors, the option string ids and one enabled entry (0) per option, so
     * index i refers to the same option in both.
     */
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        this.selectedEntry = (Favorite) this.favorites.get(position);

        Vector items = new Vector();
        Vector enabled = new Vector();

        switch(this.selectedEntry.getType()) {
            case 1:
                {
                    items.add(R.string.polish_command_select);
                    enabled.add(0);
                    break;
                }
            case 2:
                {
                    items.add(R.string.sel_gespeichertes_erg);
                    items.add(R.string.sel_aktuelle_zeit);
                    enabled.add(0);
                    enabled.add(0);

                    // Loads the connection only to check whether its start or destination is the
                    // current location. The current-location option is offered only in that case.
                    StateMachine.loadConnection(this.selectedEntry);
                    if (StateMachine.getStart().isCurrentLocation() || StateMachine.getDestination().isCurrentLocation()) {
                        items.add(R.string.sel_aktueller_ort);
                        enabled.add(0);
                    }
                    break;
                }
            case 4:
                {
                    items.add(R.string.polish_command_select);
                    enabled.add(0);
                    break;                 
                }
            default:
                break;
        }

        // Up is offered for every row except the first, and Down for every row except the last.
        // With three favorites, position 0 gets Down, position 1 gets both and position 2 gets Up.
        // A single favorite gets only Delete.
        if(position != 0 && this.favorites.size() > 1) {
            items.add(R.string.lbl_nach_oben);
            enabled.add(0);
        }

        if(position != this.favorites.size() - 1) {
            items.add(R.string.lbl_nach_unten);
            enabled.add(0);
        }

        items.add(R.string.polish_command_delete);
        enabled.add(0);

        // The dialog field assigned here decides which branch onDialogResult takes.
        switch(this.selectedEntry.getType()) {
            case 1:
                this.rowDialog = ChoiceDialog.createChoiceList(getActivity(), items, enabled, "", this);
                this.rowDialog.show();
                break;
            case 2:
                this.entryDialog = ChoiceDialog.createChoiceList(getActivity(), items, enabled, "", this);
                this.entryDialog.show();
                break;
            case 4:
                this.actionDialog = ChoiceDialog.createChoiceList(getActivity(), items, enabled, "", this);
                this.actionDialog.show();
                break;
        }

        // Returning true consumes the long click, so no ordinary item click follows.
        return true;
    }

    @Override
    public void onDialogResult(Dialog dialog, int index, int value, String text) {
        if (value == R.string.polish_command_delete) {
            DatabaseHelper.getInstance(getActivity()).deleteFavorite(this.selectedEntry);
            refreshList();
            this.selectedEntry = null;
        }

        else if (value == R.string.lbl_nach_oben) {
            DatabaseHelper.getInstance(getActivity()).moveFavoriteUp(this.selectedEntry);
            refreshList();
            this.selectedEntry = null;
        }

        else if (value == R.string.lbl_nach_unten) {
            DatabaseHelper.getInstance(getActivity()).moveFavoriteDown(this.selectedEntry);
            refreshList();
            this.selectedEntry = null;
        }

        else if (dialog == this.rowDialog) {
            if (value == R.string.polish_command_select) {
                this.pendingAction = 1;
                openEntry(this.selectedEntry);
            }
        }

        else if (dialog == this.entryDialog) {
            openEntry(this.selectedEntry);

            StateMachine.loadConnection(this.selectedEntry);

            // Replaces the endpoint whose name equals the current-location string, otherwise the
            // destination, with a LocationPoint from the last fix. It keeps the start's id, or the
            // destination's when the start id is 0, and then searches from now.
            if(value == R.string.sel_aktueller_ort) {
                StateMachine.loadConnection(this.selectedEntry);
                if (((HTDActivity)getActivity()).isLocationAvailable()) {
                    Location location = ((HTDActivity)getActivity()).getLastLocation();
                    if (location == null) {
                        showErrorMessage(getString(R.string.err_no_gps), "GPS nicht verfügbar");
                    } else {
                        int oldid =  StateMachine.getStart().getId();
                        if (oldid == 0) {
                            oldid = StateMachine.getDestination().getId();
                        }
                        LocationPoint apos = new LocationPoint(location, oldid);
                        if (StateMachine.getStart().getName().compareTo(getActivity().getString(R.string.aktueller_Ort)) == 0) {
                            StateMachine.setStart(apos);
                        }
                        else {
                            StateMachine.setDestination(apos);
                        }
                        StateMachine.setTime(Calendar.getInstance());
                        StateMachine.search();
                    }
                }
                else {
                    // Without a location, the message tells a missing permission apart from an
                    // unavailable location.
                    if (!PermissionHelper.hasPermission(getHtdActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showErrorMessage(getString(R.string.err_no_loc_permission), "GPS nicht verfügbar");
                    } else {
                        showErrorMessage(getString(R.string.err_no_loc), "GPS nicht verfügbar");
                    }
                }
            }

            else if (value != R.string.sel_gespeichertes_erg) {
                if (value == R.string.sel_aktuelle_zeit) {
                    StateMachine.setTime(Calendar.getInstance());
                }
                StateMachine.search();
            }

            // Fragment 14 is shown on every type 2 path, including after a location error message.
            super.showFragment(StateMachine.createFragment(14));

            this.selectedEntry = null;
        }

        else if (dialog == this.actionDialog) {
            // Unlike a tap, this path does not set the time to now before fragment 22 is shown.
            openEntry(this.selectedEntry);
            StateMachine.loadStop(this.selectedEntry);
            super.showFragment(StateMachine.createFragment(22));

            this.selectedEntry = null;
        }

        dialog.dismiss();
    }

    /**
     * Passing this fragment as the listener is what routes the region change back to
     * onHtdRegionChanged.
     */
    private void openEntry(Favorite entry) {
        RegionSwitcher tzh = new RegionSwitcher(getActivity(), getActivity(), this);
        tzh.switchRegion(entry.getKvpId());
    }

    /**
     * After the switch, it highlights the favorites button, restores the title, reloads and
     * applies the configuration, and resets StateMachine before running any pending action.
     */
    @Override
    public void onHtdRegionChanged() {
        Log.e("Favoriten", "onHtdRegionChanged");
        HTDActivity ma = (HTDActivity)getActivity();
        ma.setActiveButton(R.id.btn_Favoriten);
        updateTitle(getString(R.string.menu_Favoriten));
        ConfigLoader.load(getActivity());
        ((HTDActivity)getActivity()).applyConfig();
        StateMachine.reset();
        switch (this.pendingAction) {
            case 1: {
                // A result of 0 opens the next selection fragment with nextParams and currTicket.
                // Any other result shows a notice and deletes the favorite; the list itself is
                // refreshed on the next resume.
                if (AppHelper.getSelection().applyFavorite(this.selectedEntry.getTariffParams()) == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putIntArray("nextParams", AppHelper.getSelection().getNextParams());
                    bundle.putString("currTicket", AppHelper.getSelection().getCurrentTicket());
                    super.showFragment(PauswahlFragmentFactory.create(bundle, null));
                } else {
                    ChoiceDialog.showMessage(getActivity(), R.string.title_Hinweis, R.string.err_favorit_alte_tarifversion, R.string.polish_command_ok, new DismissClickListener(this), false);
                    DatabaseHelper.getInstance(getActivity()).deleteFavorite(this.selectedEntry);
                }
                break;
            }
        }
        // Cleared so a later region change from another path does not repeat the action.
        this.pendingAction = 0;
   }

    @Override
    protected String getScreenName() {
        return "Favoriten";
    }
}
