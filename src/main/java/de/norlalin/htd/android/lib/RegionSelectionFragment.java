/*
 * Lists the regions of one group passed in as arguments and lets the user activate, refresh,
 * delete or reload them. onStart copies the group's name and items; onResume draws the list and
 * creates a new TarifUpdateManager that has this fragment as its listener. A tap activates a
 * region through selectRegion. A long tap opens a ChoiceDialog whose choice arrives in
 * onDialogResult, with selectedRegion carrying the row between these two calls. Download results
 * come back in onDataAvailable, and region events in onRegionEvent, which switches to the home
 * button on success.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.config.ConfigLoader;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.hsm.HsmHelper;
import de.norlalin.htd.android.lib.update.RegionChangeEvent;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.util.AppConfig2;
import de.norlalin.htd.android.lib.util.ChoiceDialog;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.ProfileUtil;
import de.norlalin.htd.android.lib.util.RegionManager;
import de.norlalin.htd.android.lib.util.TicketEntry;
import de.norlalin.htd.android.lib.util.TicketGroup;

import java.util.ArrayList;
import java.util.Vector;

public class RegionSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, UpdateListener, DialogResultListener, DataAvailableListener {

  private ListView listView = null;
  /**
   * Backs the adapter and is indexed by click position; it is refilled in onStart and
   * onDataAvailable.
   */
  private ArrayList regions = new ArrayList();
  /**
   * Set by onItemLongClick and reset to null once onDialogResult has handled a choice.
   */
  private TicketEntry selectedRegion = null;
  private ChoiceDialog choiceDialog = null;
  private String orgKey = "";
  /**
   * Replaced on every onResume, so selectRegion and the dialog actions need a prior onResume and
   * use the newest manager.
   */
  private TarifUpdateManager regionUpdater = null;

  @Override
  public void onStart() {
    super.onStart();
    findViewByIdSafe(R.id.locate_tablelayout).setVisibility(View.GONE);
    final Bundle arguments = getArguments();
    // Requires arguments holding a TicketGroup under "keyOrgListEntryContainer"; without them
    // getName below throws.
    final TicketGroup container = (TicketGroup) arguments.getSerializable("keyOrgListEntryContainer");
    orgKey = container.getName();
    // Cleared before refilling so that a repeated onStart does not duplicate rows.
    regions.clear();
    regions.addAll(container.getItems());
  }

  @Override
  public void onResume() {
    super.onResume();
    updateTitle(orgKey);
    populateList();
    // A new manager is made on each resume, and this fragment registers on it again.
    regionUpdater = new TarifUpdateManager(getActivity(), getActivity().getWindowManager().getDefaultDisplay(), null, true, false);
    regionUpdater.addListener(RegionSelectionFragment.this);
  }

  private void populateList() {
    Log.i("RegionswahlSub", "finalizeList");
    // A new adapter over the same list on each call, so the rows show the current contents of
    // regions.
    RegionListAdapter mNewAdapter = new RegionListAdapter(getActivity(), regions, R.layout.menu_row);
    listView.setAdapter(mNewAdapter);
    listView.setOnItemClickListener(RegionSelectionFragment.this);
    listView.setOnItemLongClickListener(RegionSelectionFragment.this);
  }

  /**
   * Makes the region active. A region with a subtitle stores its subtitle and id, redraws, and
   * starts a version check. A region without one downloads its data (startDownload). In both cases
   * the config is then reloaded, the menu refreshed and the buy button highlighted.
   */
  private void selectRegion(TicketEntry kvpMenuItem) {
    int activeRegionId = kvpMenuItem.getKvp();
    // AppConfig2 keeps the region in kvpId, which TarifUpdateManager reads
    AppConfig2.kvpId = activeRegionId;
    TarifUpdateManager tarifUpdater = regionUpdater;

    // The event is set before both branches, so the version check and the download both run with
    // REGION_CHANGED.
    tarifUpdater.setProcessListener(RegionChangeEvent.REGION_CHANGED);

    if (kvpMenuItem.hasSubtitle()) {
      ProfileUtil prefUtil = ProfileUtil.getInstance(getActivity());
      AppHelper.setUtil(prefUtil);
      AppHelper.getUtil(getActivity()).setSubtitle(kvpMenuItem.getSubtitle());
      DateUtil.setActiveKvp(getActivity(), activeRegionId);
      populateList();
      updateTitle(orgKey);
      setActivityFlag("RegionswahlSub", false);

      tarifUpdater.checkVersion();
    }
    else {
      // a region without data downloads it, as RegionSelectFragment does
      tarifUpdater.startDownload(AppConfig2.kvpId);
    }
    ConfigLoader.load(getActivity());
    ((HTDActivity) getActivity()).refreshMenu();
    ((HTDActivity) getActivity()).setActiveButton(R.id.btn_Kaufen);
    HsmHelper.reset();
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // The position indexes regions directly, which holds because the adapter is built over this
    // same list.
    selectRegion((TicketEntry) this.regions.get(position));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.frag_list_filter, container, false);
    this.listView = (ListView) view.findViewById(R.id.main_listview);
    return view;
  }

  @Override
  public void onDataAvailable(String method) {
    Log.i("RegionswahlSub", "onDataAvailable(" + method + ")");
    String error = RegionManager.getErrorMessage();
    if (error.length() == 0) {
      // Only "generic.ListOrganisationProzess" replaces the region list; any other method only
      // refreshes the menu before the list is redrawn.
      if (method.compareTo("generic.ListOrganisationProzess") == 0) {
        // This local regions shadows the field; this.regions below refers to the field.
        Vector<TicketEntry> regions = RegionManager.getRegions();
        // With zero regions an error is shown and the field is then cleared and refilled with
        // nothing, so the list is drawn empty.
        if (regions.size() == 0) {
          showErrorMessage(RegionManager.getErrorMessage(), getActivity().getString(R.string.err_keine_region));
        }
        else if (regions.size() == 1) {
          DatabaseHelper.getInstance(getActivity()).saveRegions(regions);
          selectRegion(regions.get(0));
        }
        else {
          DatabaseHelper.getInstance(getActivity()).saveRegions(regions);
        }
        this.regions.clear();
        this.regions.addAll(regions);
      }
      else {
        ((HTDActivity) getActivity()).refreshMenu();
      }
      populateList();
    }
    else {
      showErrorMessage(error, getActivity().getString(R.string.msg_Timeout));
    }
    // Title and active button are set on both the success path and the error path.
    updateTitle(orgKey);
    ((HTDActivity) getActivity()).setActiveButton(R.id.btn_Regionen);
  }

  @Override
  public void onDialogResult(Dialog dialog, int buttonId, int menuId, String value) {
    // Results from any other dialog are ignored.
    if (dialog == choiceDialog) {
      // Delete removes the region from the database and then switches to RegionSelectFragment.
      if (menuId == R.string.polish_command_delete) {
        DatabaseHelper
                .getInstance(getActivity())
                .deleteRegion(selectedRegion.getKvp(), false);
        populateList();
        showFragment(new RegionSelectFragment());
      }
      else if (menuId == R.string.polish_command_select) {
        selectRegion(selectedRegion);
      }
      else if (menuId == R.string.menu_Aktualisieren) {
        // Refresh follows selectRegion's download path but skips the config reload and the menu
        // updates.
        AppConfig2.kvpId = selectedRegion.getKvp();
        regionUpdater.setProcessListener(RegionChangeEvent.REGION_CHANGED);
        // the update downloads the region's data, as RegionSelectFragment does
        regionUpdater.startDownload(selectedRegion.getKvp());
      }
      else if (menuId == R.string.regliste_aktualisieren) {
        showFragment(new RegionSelectFragment());
      }
      // Runs after every choice, including one that matches no branch.
      choiceDialog.dismiss();
      selectedRegion = null;
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
    Object obj = regions.get(position);
    if (obj instanceof TicketEntry) {
      TicketEntry reg = (TicketEntry) obj;
      this.selectedRegion = reg;
      int[] menuItems;
      int[] icons;
      // Example menus: the active region with a subtitle gets refresh and reload list; another
      // region with a subtitle gets select, refresh, delete and reload list; a region without a
      // subtitle gets select and reload list.
      if (reg.hasSubtitle()) {
        // Compared with AppConfig2.kvpId, which selectRegion and the refresh action set.
        if (selectedRegion.getKvp() == AppConfig2.kvpId) {
          menuItems = new int[]{R.string.menu_Aktualisieren,
                  R.string.regliste_aktualisieren};
          icons = new int[]{0, 0};
        }
        else {
          menuItems = new int[]{R.string.polish_command_select,
                  R.string.menu_Aktualisieren,
                  R.string.polish_command_delete,
                  R.string.regliste_aktualisieren};
          icons = new int[]{0, 0, 0, 0};
        }


      }
      else {
        menuItems = new int[]{R.string.polish_command_select,
                R.string.regliste_aktualisieren};
        icons = new int[]{0, 0, 0};
      }
      choiceDialog = ChoiceDialog.createChoiceDialog(getActivity(),
              menuItems,
              icons,
              "",
              this);
      choiceDialog.show();
    }
    // Returns true even for rows that are not TicketEntry, so the long press is consumed and no
    // ordinary click follows.
    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.main_menu_update, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The base class handles the item first; only when it returns false does the update-list item
    // open RegionSelectFragment.
    boolean result = super.onOptionsItemSelected(item);
    if (!result) {
      int id = item.getItemId();
      if (id == R.id.menu_item_UpdateList) {
        result = true;
        showFragment(new RegionSelectFragment());
      }
    }
    return result;
  }

  @Override
  protected String getScreenName() {
    return "RegionswahlSub";
  }

  @Override
  public void onRegionEvent(RegionChangeEvent evt) {
    // An empty message means the region event succeeded; any other text is shown together with the
    // timeout message.
    String error = RegionManager.getErrorMessage();
    if (error.length() == 0) {
      (((HTDActivity) getActivity())).switchToButton(R.id.btn_Home);

    }
    else {
      showErrorMessage(error, getActivity().getString(R.string.msg_Timeout));
    }
  }
}
