/*
 * Screen for choosing the active region. finalizeList filters the stored regions from
 * DatabaseHelper by text, groups them by parameter, sorts them and shows them through
 * RegionListAdapter. An empty store, the search button, Enter, the location button and the update
 * menu item start a remote region-list download, whose result comes back in onDataAvailable.
 * Typing is debounced through a Handler and DelayedSearchTask. That task either starts a name
 * search with ListOrganisationTask, which sets loadingRegions and shows results from allRegions,
 * or goes back to the local list. Tapping an entry selects it or opens its group, and a long press
 * offers select, update, delete or list refresh.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.norlalin.htd.android.lib.adapter.PermissionHelper;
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
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.ProfileUtil;
import de.norlalin.htd.android.lib.util.RegionManager;
import de.norlalin.htd.android.lib.util.StringUtil;
import de.norlalin.htd.android.lib.util.TicketEntry;
import de.norlalin.htd.android.lib.util.TicketGroup;
import de.norlalin.htd.ipsi.ListOrganisationTask;
import de.norlalin.htd.ipsi.RegionItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class RegionSelectFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, UpdateListener, DataAvailableListener, DialogResultListener
{
    private SharedPreferences prefs;

	private ListView listView = null;

    /**
     * Rows shown by listAdapter, a mix of TicketEntry and TicketGroup objects rebuilt by
     * finalizeList; click indices point here while loadingRegions is false.
     */
    private ArrayList regions = new ArrayList();
    /**
     * Results of the last name search; click indices point here while loadingRegions is true.
     */
    private Vector allRegions = new Vector();
    private RegionItemAdapter regionAdapter = null;
    private RegionListAdapter listAdapter = null;

    private TarifUpdateManager updateManager = null;
	private int selectedPosition = -1;
	private int activeIndex = 0;
	/**
	 * Entry of the last long press; onDialogResult acts on it and then clears it.
	 */
	private TicketEntry selectedRegion = null;
	private ChoiceDialog commandDialog = null;

	private ImageButton localizeButton = null;
	private ImageButton searchButton = null;
	private EditText filterEdit = null;

	/**
	 * While true, finalizeList keeps the regions from the last remote search and doesn't reload
	 * them from the database.
	 */
	private boolean searchActive = false;
	
	/**
	 * True while the list shows name-search results; it decides which list click indices refer to
	 * and whether onDataAvailable rebuilds the list.
	 */
	boolean loadingRegions = false;
	
	/**
	 * Created on the first text change; pendingSearch is the one DelayedSearchTask still queued on
	 * it.
	 */
	private Handler handler = null;
	private Runnable pendingSearch = null;

	@Override
	public void onResume() 
	{
		super.onResume();

		// Created again on each resume and registered so onRegionEvent hears the outcome of
		// downloads and version checks.
		this.updateManager = new TarifUpdateManager(getActivity(), getActivity().getWindowManager().getDefaultDisplay(), null, true, false);
		this.updateManager.addListener(this);

		int activeRegionKvp = DateUtil.getPreferences(getActivity()).getInt("ACTIVE_KVP", -1);

		this.regions.clear();
		this.regions.addAll(DatabaseHelper.getInstance(getActivity()).getRegions(activeRegionKvp));
		
		// Nothing stored yet, so the region list is fetched from the server and arrives in
		// onDataAvailable.
		if(this.regions.size() == 0)
		{
            DownloadProcessStarter.start(this, getActivity(), "generic.ListOrganisationProzess", null, "listOrganisations", null, null, true,
                    false, true, false);
		}

		updateTitle(getString(R.string.menu_Regionswechsel));

		// Needs prefs and filterEdit, which onCreateView sets up before any resume.
		filterList(filterEdit.getText().toString());
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// a search still pending when the screen is left does not run
		if(this.handler != null)
		{
			this.handler.removeCallbacks(this.pendingSearch);
		}
	}

	/**
	 * Called when a download started here ends; an empty RegionManager error message counts as
	 * success. For the region-list process, a normal load stores the regions and rebuilds the
	 * list, while a name search shows its results through a RegionItemAdapter without storing
	 * them.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onDataAvailable(String processName)
	{
		Log.i("Regionswahl", "onDataAvailable(" + processName + ")");

		Vector regionList = null;
		String error = RegionManager.getErrorMessage();

		if (error.length() == 0)
		{
			if (processName.compareTo("generic.ListOrganisationProzess") == 0)
			{
				if(!this.loadingRegions)
				{
					regionList = RegionManager.getRegions();
					
					if(regionList.size() == 0)
					{
						showErrorMessage(RegionManager.getErrorMessage(), this.getActivity().getString(R.string.err_keine_region));
					}
					else if(regionList.size() == 1)
					{
                        // With exactly one region there's no choice to make, so it is stored and
                        // selected at once.
                        DatabaseHelper.getInstance(this.getActivity()).saveRegions(regionList);
						
						selectRegion((TicketEntry)regionList.get(0));
					}
					else
					{
						DatabaseHelper.getInstance(this.getActivity()).saveRegions(regionList);
					}
					
					this.regions.clear();
					this.regions.addAll(regionList);
				}
				else
				{
					regionList = RegionManager.getRegions();

					// Search results go to allRegions because onItemClick and onItemLongClick
					// index it while loadingRegions holds.
					this.allRegions.clear();
					
					List tmpList = new ArrayList();
									
					tmpList.addAll(regionList);

					this.allRegions.addAll(regionList);
					
					this.regionAdapter = new RegionItemAdapter(getActivity(), tmpList, R.layout.regions_row);
					listView.setAdapter(this.regionAdapter);
					
					if(regionList.isEmpty())
					{
						ChoiceDialog.showMessage(getActivity(), R.string.noRegionFoundTitle, R.string.noRegionFound, 0, new DismissDialogListener(this), true);
					}
				}
			}
			else
			{
				((HTDActivity)getActivity()).refreshMenu();
			}
			
			// In search mode the list must not be rebuilt over the search results just shown.
			if(!this.loadingRegions)
			{
			    finalizeList("", regionList);
			}
		}
		else
		{
			this.showErrorMessage(error, this.getActivity().getString(R.string.msg_Timeout));
		}

		updateTitle(getString(R.string.menu_Regionswechsel));
		((HTDActivity)getActivity()).setActiveButton(R.id.btn_Regionen);
	}

	/**
	 * Rebuilds the list keeping entries whose titles contain text, ignoring case; empty text keeps
	 * all entries.
	 */
	void filterList(String text)
	{
	    finalizeList(text, null);
	}

	/**
	 * Rebuilds regions into the rows shown. Entries whose titles lack filter are dropped. Each
	 * entry joins one TicketGroup per parameter it lists and leaves the top level unless it is the
	 * active region. Groups of one are replaced by their member and larger groups become rows. If
	 * only one group is left, its items are shown directly. The whole list is sorted through a
	 * TreeSet, which keeps one of any elements that compare equal.
	 */
	@SuppressWarnings("unchecked")
	private void finalizeList(String filter, Vector regionList)
	{
	    Log.i("Regionswahl", "finalizeList");
	
	    int activeKvp = this.prefs.getInt("ACTIVE_KVP", -1);

	    if(!this.searchActive)
	    {
		    this.regions.clear();
		    this.regions.addAll(DatabaseHelper.getInstance(getActivity()).getRegions(activeKvp));
	    }

	    // the list shows only the regions whose name contains the filter text
	    for (Iterator f = this.regions.iterator(); StringUtil.isNotEmpty(filter) && f.hasNext();)
	    {
	        if (!((TicketEntry)f.next()).getTitle().toLowerCase().contains(filter.toLowerCase())) f.remove();
	    }

	    Map<String, TicketGroup> parameters = new HashMap<String, TicketGroup>();

	    Iterator it = this.regions.iterator();

	    while (it.hasNext())
	    {
	    	Object obj = it.next();
	
	    	if(obj instanceof TicketEntry)
	    	{
	    		TicketEntry region = (TicketEntry)obj;
	
	    		// Every entry and group gets the active kvp as sort index before the TreeSet
	    		// sorting below.
	    		region.setSortIndex(activeKvp);
	    		
	    		boolean remove = false;
	
	    		if (region.getParameters().length() > 0)
	    		{
	    			Iterator<String> sit = region.getParameterList().iterator();
	
	    			while(sit.hasNext())
	    			{
	    				String parameter = sit.next();
	    				
	    				if(parameters.containsKey(parameter))
	    				{
	    					parameters.get(parameter).addItem(region);
	    				}
	    				else
	    				{
	    					TicketGroup tmpGroup = new TicketGroup();
	    					tmpGroup.setSortIndex(activeKvp);
	    					tmpGroup.setName(parameter);
	    					tmpGroup.addItem(region);

	    					parameters.put(parameter, tmpGroup);
	    				}
	    				
	    				// Example: with active kvp 7, an entry with kvp 3 and parameter A stays
	    				// only inside group A; an entry with kvp 7 stays both in group A and at
	    				// the top level.
	    				if(region.getKvp() != activeKvp)
	    				{
	    				    remove = true;
	    				}
	    			}
	    		}
	    		
	    		if (remove)
	    		{
	    		    it.remove();
	    		}
	    	}
	    	else
	    	{
	    		Log.e(this.getScreenName(), "Das sollte hier eigentlich NICHT möglich sein!");
	    	}
	    }

	    // Loesche alle Eintraege mit einer Parameter-Liste <= 1

	    Set<String> removeKeys = parameters.keySet();
	    it = removeKeys.iterator();

	    while (it.hasNext())
	    {
	    	String entry = (String)it.next();
	    	TicketGroup value = parameters.get(entry);

	    	if(value.getItems().size() == 0)
	    	{
	    		Log.e(getScreenName(), "Wie ist das möglich?");
	    		parameters.remove(entry);
	    	}
	    	else if(value.getItems().size() == 1)
	    	{
	    		// A one-member group is not shown as a group; its member goes back to the top
	    		// level, added only if not already there.
	    		TicketEntry tmpReg = (TicketEntry)value.getItems().get(0);
	    		
	    		if(!this.regions.contains(tmpReg))
	    		{
	    		    this.regions.add(tmpReg);
	    		}

	    		parameters.remove(value);
	    	}
	    	else
	    	{
	    	    // Groups with two or more members become one row that opens a sub-list.
	    	    this.regions.add(value);
	    	}
	    }

	    // Nun die Listen der Parameter noch sortieren

	    it = removeKeys.iterator();

	    while (it.hasNext())
	    {
	    	String entry = (String)it.next();
	    	TicketGroup value = parameters.get(entry);

	    	// The items of each group are put into TicketEntry's natural order.
	    	TreeSet<TicketEntry> tmpSet = new TreeSet<TicketEntry>();
	    	tmpSet.addAll(value.getItems());
	    	
	    	value.getItems().clear();
	    	value.getItems().addAll(tmpSet);
	    }
	    
	    // Die gesamte Liste ist auf einen TicketGroup beschränkt!

	    if(this.regions.size() == 1 && regions.get(0) instanceof TicketGroup)
	    {
	    	TicketGroup parameterGroup = (TicketGroup)this.regions.get(0);

	    	this.regions.clear();

	    	this.regions.addAll(parameterGroup.getItems());
	    }
	    
	    // Entries and groups are sorted together by their natural order.
	    TreeSet<Object> treeSet = new TreeSet<Object>();
	    treeSet.addAll(this.regions);
	    
	    this.regions.clear();
	    this.regions.addAll(treeSet);

	    // Die Liste in das Listenobjekt anzeigen.

	    this.listAdapter = new RegionListAdapter(getActivity(), this.regions, R.layout.stop_row);

	    listView.setAdapter(this.listAdapter);
	    listView.setOnItemClickListener(this);
	    listView.setOnItemLongClickListener(this);
	}

	/**
	 * Makes region the active one. With a subtitle, its kvp is stored as active, the list is
	 * rebuilt, the screen switches home and a version check runs. Without one, its download starts
	 * and onRegionEvent handles the outcome. Both paths then reload the config and reset
	 * HsmHelper.
	 */
	private void selectRegion(TicketEntry region)
	{
	    // AppConfig2 keeps the region in kvpId, which TarifUpdateManager reads
	    AppConfig2.kvpId = region.getKvp();
	    // Tags the update manager's next work with REGION_CHANGED.
	    this.updateManager.setProcessListener(RegionChangeEvent.REGION_CHANGED);
	
	    if(region.hasSubtitle())
	    {
	        AppHelper.setUtil(ProfileUtil.getInstance(getActivity()));
	        
	        String subtitle = region.getSubtitle();
	        
	        if(subtitle != null && !subtitle.isEmpty())
	        {
	            AppHelper.getUtil(getActivity()).setSubtitle(subtitle);
	        }
	        
            // Stored through DateUtil before filterList rebuilds the list below.
            DateUtil.setActiveKvp(getActivity(), region.getKvp());
	        
            this.filterList("");

	        updateTitle(getString(R.string.menu_Regionswechsel));
	        setActivityFlag("Regionswahl", false);
	        
	        ((HTDActivity)getActivity()).switchToButton(R.id.btn_Home);

	        // Leaves search mode, so click indices refer to regions again.
	        this.loadingRegions = false;

	        this.updateManager.checkVersion();
	    }
	    else
	    {
	        this.updateManager.startDownload(region.getKvp());
	    }
	
	    ConfigLoader.load(getActivity());

	    ((HTDActivity)getActivity()).setActiveButton(R.id.btn_Regionen);
	    ((HTDActivity)getActivity()).refreshMenu();
	    
	    HsmHelper.reset();
	}

	/**
	 * Returns the first top-level TicketEntry in regions with the same kvp as region, or null;
	 * groups are skipped, so an entry only inside a group is not found.
	 */
	private Object findRegionEntry(TicketEntry region)
	{
	    Object rc = null;
	    int kvp = region.getKvp();

	    Iterator it = this.regions.iterator();

	    while (it.hasNext())
	    {
	    	Object entry = it.next();
	    	
	    	if (entry instanceof TicketEntry)
	    	{
	    		TicketEntry ticketEntry = (TicketEntry)entry;

	    		if (ticketEntry.getKvp() == kvp)
	    		{
	    			rc = entry;
	    			break;
	    		}
	    	}
	    }

	    return rc;
	}	

	// *******************************************************
	// *** AdapterView.OnItemClickListener Interface
	// *******************************************************
	@Override
	public void onItemClick(AdapterView parent, View v, int index, long id)
	{
	    // In search mode the index points into allRegions. That entry's kvp reloads regions from
	    // the database and the matching stored entry is used, or nothing happens if none is
	    // stored.
	    Object regionItem = null;
	    
        if(!this.loadingRegions)
        {
            regionItem = this.regions.get(index);
        }
        else
        {
            int kvp = ((TicketEntry)this.allRegions.get(index)).getKvp();
            
            this.regions.clear();
            this.regions.addAll(DatabaseHelper.getInstance(getActivity()).getRegions(kvp));

            regionItem = findRegionEntry((TicketEntry)this.allRegions.get(index));
            
            this.selectedPosition = index;
        }

	    if(regionItem != null)
	    {
            if (regionItem instanceof TicketEntry)
            {
                selectRegion((TicketEntry) regionItem);

                // Clearing the text also queues a DelayedSearchTask with an empty query through
                // afterTextChanged.
                this.filterEdit.setText("");
                this.searchActive = false;
            }
            else if (regionItem instanceof TicketGroup)
            {
                openSubFragment((TicketGroup) regionItem);
            }
        }
	}

	// *******************************************************
	// *** Fragment Lifecycle
	// *******************************************************
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.frag_list_filter, container, false);
		
		// finalizeList reads prefs, so this must be set before onResume rebuilds the list.
		this.prefs = DateUtil.getPreferences(getActivity());
		
		this.filterEdit = (EditText)rootView.findViewById(R.id.frag_list_edittext);

		// Enter starts a server search, and each text change queues a delayed filter or name
		// search.
		this.filterEdit.setOnKeyListener(this);
		this.filterEdit.addTextChangedListener(this);

		this.localizeButton = (ImageButton)rootView.findViewById(R.id.btnLocalizeOrt);

		this.localizeButton.setVisibility(View.VISIBLE);
		this.localizeButton.setOnClickListener(this);
		
		this.searchButton = (ImageButton)rootView.findViewById(R.id.btn_suche);

		this.searchButton.setVisibility(View.VISIBLE);
		this.searchButton.setOnClickListener(this);
		
		this.listView = (ListView)rootView.findViewById(R.id.main_listview);
		
		return rootView;
	}

	/**
	 * Handles the choice from the long-press menu and ignores results of other dialogs. Each
	 * branch uses selectedRegion, which is cleared at the end.
	 */
	@Override
	public void onDialogResult(Dialog dialog, int whichDialog, int result, final String extra)
	{
		if(dialog == this.commandDialog)
		{
            if (result == R.string.polish_command_delete)
            {
                // Removes the stored region, then rebuilds the list without it.
                DatabaseHelper.getInstance(this.getActivity()).deleteRegion(selectedRegion.getKvp(), false);

                filterList("");
            }
            else if (result == R.string.polish_command_select)
            {
                selectRegion(this.selectedRegion);
            }
			else if(result == R.string.menu_Aktualisieren)
			{
    			// Repeats the download path of selectRegion without the config reload, menu
    			// refresh and HsmHelper reset that follow it there.
    			AppConfig2.kvpId = selectedRegion.getKvp();
    			this.updateManager.setProcessListener(RegionChangeEvent.REGION_CHANGED);
    				
			    this.updateManager.startDownload(selectedRegion.getKvp());
			}
			else if(result == R.string.regliste_aktualisieren)
            {
				// Filter and search mode are cleared first so the refreshed list isn't filtered or
				// replaced by old search results.
				this.filterEdit.setText("");
	            this.searchActive = false;
				
                DownloadProcessStarter.start(this, getActivity(), "generic.ListOrganisationProzess", null, "listOrganisations", null, null, 
                        true, false, true, false);
            }

            this.commandDialog.dismiss();
            this.selectedRegion = null;
		}
	}
	
	// *******************************************************
	// *** AdapterView.OnItemLongClickListener Interface
	// *******************************************************
	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int index, long id)
	{
		// Builds the command menu for a long-pressed entry; group rows get none. Regions with a
		// subtitle can be updated, but select and delete are left out for the region matching
		// AppConfig2.kvpId. Returns true so the long press is always consumed.
		int[] commands = null;
		int[] style = null;
		
	    // Same index rule as onItemClick: allRegions in search mode, regions otherwise.
	    Object tmp = this.loadingRegions ? this.allRegions.get(index) : this.regions.get(index);
			
		if(tmp instanceof TicketEntry)
		{
			this.selectedRegion = (TicketEntry)tmp;
				
			if(this.selectedRegion.hasSubtitle())
			{
				if(this.selectedRegion.getKvp() == AppConfig2.kvpId)
				{
					commands = new int[] { R.string.menu_Aktualisieren, R.string.regliste_aktualisieren };
					style = new int[] { 0, 0 };
				}
				else
				{
					commands = new int[] { R.string.polish_command_select, R.string.menu_Aktualisieren, R.string.polish_command_delete, R.string.regliste_aktualisieren };
					style = new int[] { 0, 0, 0, 0 };
				}
			}
			else
			{
				commands = new int[] { R.string.polish_command_select, R.string.regliste_aktualisieren };
				style = new int[] { 0, 0, 0 };
			}

			this.commandDialog = ChoiceDialog.createChoiceDialog(getActivity(), commands, style, "", this);
			this.commandDialog.show();
		}

		return true;
	}

	// *******************************************************
	// *** Option-Menu
	// *******************************************************
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	// *******************************************************
	// *** Eintrag wurde im Optionsmenu ausgewaehlt
	// *******************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base fragment gets the item first; only items it doesn't handle reach the list
		// update here.
		boolean rc = super.onOptionsItemSelected(item);
		
		if(!rc)
		{
			if(item.getItemId() == R.id.menu_item_UpdateList)
			{
				this.filterEdit.setText("");
	            this.searchActive = false;

	            // Stored regions are cleared first, so the downloaded list replaces them
	            // completely.
	            DatabaseHelper.getInstance(getActivity()).clearRegions();

				DownloadProcessStarter.start(this, getActivity(), "generic.ListOrganisationProzess", null, "listOrganisations", null, null, true,
						false, true, false);
				
				rc = true;
			}
		}
		
		return rc;
	}

	// *******************************************************
	// *** Click-Listener
	// *******************************************************
	@Override
	public void onClick(View v)
	{
		// Stays null for any other view, so no download starts; otherwise it holds the request
		// filter.
		String filter = null;

		if (v == this.localizeButton)
		{
			if(((HTDActivity)this.getActivity()).isLocationAvailable())
			{
				Location location = ((HTDActivity)this.getActivity()).getLastLocation();

				// Without a last known location, an empty filter still starts the download.
				filter = "";

				if(location != null)
				{
					// Example: longitude 8.5 and latitude 49.1 give
					// <gps><longitude>8.5</longitude><latitude>49.1</latitude></gps>.
					filter = "<gps><longitude>" + location.getLongitude() + "</longitude><latitude>" + location.getLatitude() + "</latitude></gps>";
				}

				this.filterEdit.setText("");
				this.searchActive = true;
			}
			else
			{
			    // The message tells a missing location permission apart from a location that isn't
			    // available.
			    if(!PermissionHelper.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION"))
			    {
			        showErrorMessage(getString(R.string.err_no_loc_permission), "GPS nicht verfügbar");
			    }
			    else {
	                showErrorMessage(getString(R.string.err_no_loc), "GPS nicht verfügbar");
			    }
			}
		}
		else if (v == this.searchButton)
		{
			// An empty field searches with "*".
			String text = "*";

			if(this.filterEdit.getText().toString().length() > 0)
			{
				text = this.filterEdit.getText().toString();
			}

			filter = "<search>" + DateUtil.encodeData(text) + "</search>";
			this.searchActive = true;
		}

		if(filter != null)
		{
            DownloadProcessStarter.start(this, getActivity(), "generic.ListOrganisationProzess", filter, "listOrganisations", null, null, true,
                    false, true, false);
		}
	}

	// *******************************************************
	// *** OnKeyListener Interface
	// *******************************************************
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
		// Returns true for every key release on the filter field and lets other actions through;
		// only the release of Enter starts a search, built like the search button's.
		boolean rc = false;
		String text = "";

		if (view == this.filterEdit)
		{
			rc = true;

			StringUtil.validate(this.filterEdit.getText().toString());
			
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_ENTER:
						if(this.filterEdit.getText().toString().length() > 0)
						{
							text = this.filterEdit.getText().toString();
						}
						else
						{
							text = "*";						
						}

						this.searchActive = true;
						                            		    
                        DownloadProcessStarter.start(this, getActivity(), "generic.ListOrganisationProzess", "<search>" + DateUtil.encodeData(text) + "</search>", "listOrganisations",
                                null, null, true, false, true, false);
						break;
				}
			}
			else
			{
				rc = false;
			}
		}

		return rc;
	}

	// *******************************************************
	// *** TextWatcher Interface
	// *******************************************************
	@Override
	public void afterTextChanged(Editable s)
	{
		// Each change cancels the queued DelayedSearchTask and posts a new one 600 ms later, so
		// only the trimmed text left after a 600 ms pause is acted on. Example: typing "Ber"
		// quickly posts three tasks and cancels two, and the last one, with length 3, starts
		// loadRegions.
		String filter = s.toString().trim();

		if(this.handler == null)
		{
			this.handler = new Handler();
		}
		else
		{
			if(this.pendingSearch != null)
			{
				this.handler.removeCallbacks(this.pendingSearch);
			}
		}

		this.pendingSearch = new DelayedSearchTask(this, filter);
		this.handler.postDelayed(this.pendingSearch, 600);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	protected String getScreenName() 
	{
		return "Regionswahl";
	}

    private void openSubFragment(TicketGroup parameterContainer)
    {
        // Passes the group to RegionSelectionFragment under keyOrgListEntryContainer and shows it.
        Log.d(getScreenName(), "openSubFragment 4 " + parameterContainer.getName());
        Bundle info = new Bundle();

        info.putSerializable("keyOrgListEntryContainer", parameterContainer);

        RegionSelectionFragment subFragment = new RegionSelectionFragment();
        subFragment.setArguments(info);

        showFragment(subFragment);
	}

	/**
	 * Starts a name search in the background behind a progress dialog; setting loadingRegions
	 * makes onDataAvailable treat the answer as search results.
	 */
	final void loadRegions(String name)
	{
		Dialog dialog = ChoiceDialog.showProgress(getActivity());
		
        new ListOrganisationTask(this, dialog, "generic.ListOrganisationProzess", name).execute("", "inf", null);
        
        this.loadingRegions = true;
	}

	/**
	 * Outcome of a download or version check run by updateManager. Success switches to home.
	 * Failure shows the error, rebuilds the list outside search mode and keeps this screen active.
	 */
	@Override
	public void onRegionEvent(RegionChangeEvent event)
	{
		String errorMsg = RegionManager.getErrorMessage();

		// a download started from here may end after the screen was left (selectRegion goes home)
		if (getActivity() == null)
		{
		    return;
		}

		if (errorMsg.length() == 0)
		{
		    ((HTDActivity)getActivity()).switchToButton(R.id.btn_Home);
		}
		else
		{
			this.showErrorMessage(errorMsg, this.getActivity().getString(R.string.msg_Timeout));

			if(!this.loadingRegions)
			{
                this.filterList("");
			}

			updateTitle(getString(R.string.menu_Regionswechsel));
			
			((HTDActivity)getActivity()).setActiveButton(R.id.btn_Regionen);
		}
	}
}
