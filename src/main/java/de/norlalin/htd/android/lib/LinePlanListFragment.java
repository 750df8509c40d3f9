/*
 * Lists the active region's line plans and opens a chosen plan file in an outside viewer app. Each
 * resume asks the server for the plan list. When DownloadProcessStarter calls back
 * onDataAvailable, pendingAction decides whether the list is rebuilt from the database or the
 * selected plan's file is opened. A tap opens a plan already stored locally and downloads it
 * otherwise. A long press always downloads the plan again, or fetches the list again while only
 * the empty placeholder shows. Files are handed out as a FileProvider content Uri with read
 * permission.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.LinePlan;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.FileCache;
import de.norlalin.htd.android.lib.util.RegionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/** 
 * Lists the line plans of the active region 
 */

public class LinePlanListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DataAvailableListener {

	/** List items of all line plans */
	private ArrayList items = new ArrayList();
	private ListView lv;

	/**
	 * Set by a tap or long press and read by openPlanFile when the download finishes, so the most
	 * recently chosen plan is the one opened.
	 */
	private LinePlan selectedPlan = null;
	
	/**
	 * Chooses what onDataAvailable does next. buildDownloadRequest resets it to 1, and a
	 * single-plan download sets it to 2.
	 */
	private int pendingAction = 1; //1 = show list, 2 = download+open

	/**
	 * Constructor
	 */
	public LinePlanListFragment() {
	}

	@Override
	public void onResume() {
		// buildDownloadRequest also resets pendingAction to 1, so an open still pending from
		// before the pause turns into a list refresh.
		super.onResume();
		
		//retrieve list from server
	    DownloadProcessStarter.start(this, getActivity(), "generic.DownloadProzess",
	    		this.buildDownloadRequest(),
 				null, null, null, true, false, true, false);
				
	}
	
	private void refreshList(){
		//load plans from data base
		loadPlans();


		// With no plans, the inherited placeholder rows are shown and paused blocks taps. The
		// long-press listener below stays active in both cases, so a long press on the placeholder
		// fetches the list again.
		if (items.size() == 0) {
			this.addEmptyEntry();
			paused = true;

			SimpleAdapter sa = new SimpleAdapter(getActivity(), menuItems,
					R.layout.menu_row_text_only, new String[] { "title" },
					new int[] { R.id.txt_title });
			lv.setAdapter(sa);
		} else {

			SimpleAdapter sa = new SimpleAdapter(getActivity(), items,
					R.layout.doc_listitem, new String[] { "title", "icon" },
					new int[] { R.id.text1, R.id.imageView1 });
			paused = false;
			lv.setAdapter(sa);
			// The tap listener is attached only once real plan rows exist.
			lv.setOnItemClickListener(this);
		}
					
		lv.setOnItemLongClickListener(this);
		updateTitle(getString(R.string.menu_Linienplaene));
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		if (!paused) {
			HashMap item = (HashMap) this.items.get(position);

			selectedPlan = (LinePlan) item.get("plan_obj");
			// A plan already stored locally opens at once. Otherwise its file is downloaded, and
			// onDataAvailable opens it.
			if(selectedPlan.isDownloaded())
				openPlanFile();
			else{
				// For example, region 12, name "01_Netz" and type "pdf" give the request
				// downloadFile kvpId="12" fileName="01_Netz" fileType="pdf".
				final String kvpRequest = "<downloadFile kvpId=\"" + selectedPlan.getKvpId() + "\"";
				final String fileRequest = kvpRequest + " fileName=\""
						+ selectedPlan.getName() + "\"";
				final String downloadRequest = fileRequest + " fileType=\""
						+ selectedPlan.getFileType() + "\" />";
				
				pendingAction = 2;
			    DownloadProcessStarter.start(this, this.getActivity(),
						"generic.DownloadProzess",
						downloadRequest, null, null, null,
						true, false, true, false);
			}
		}
	}

	/**
	 * Read line plans from the data base and add them to the list items.
	 */
	private void loadPlans() {
		
		// Gives -1 when no region has been stored.
		int kvp = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", -1);

		items = new ArrayList();

		// Array anlegen und Items einfügen
		for (LinePlan lp : (Vector<LinePlan>) DatabaseHelper.getInstance(getActivity()).getLinePlans(kvp)){
			// The date is stored as "datum", but the adapter here maps only "title" and "icon", so
			// it is not shown.
			Calendar zeit = Calendar.getInstance();
			zeit.setTime(lp.getDate());
			String datum = DateFormatter.formatDate(zeit);
			
			int icon = R.drawable.ic_plan;
			HashMap item;

			item = new HashMap();
			item.put("icon", icon);
			String title = lp.getName();
			
			// A name with two digits and then an underscore loses that prefix. For example,
			// "01_Innenstadt" becomes "Innenstadt". If the first two characters do not parse as a
			// number, the name is kept whole.
			if(title.charAt(2)=='_'){
				try{
					Integer.parseInt(title.substring(0, 2));
					title = title.substring(3);
				}catch(NumberFormatException e){}
			}
			// The umlaut escapes must be replaced before single underscores turn into spaces;
			// otherwise "__ae" would become blanks. For example, "M__uenchen_Nord" becomes
			// "München Nord".
			item.put("title", title.replaceAll("__ae", "ä")
					.replaceAll("__oe", "ö")
					.replaceAll("__ue", "ü")
					.replaceAll("__Ae", "Ä")
					.replaceAll("__Oe", "Ö")
					.replaceAll("__Ue", "Ü")
					.replaceAll("__ss", "ß")
					.replaceAll("_", " ")
					.trim());
			item.put("datum", datum);
			item.put("plan_obj", lp);
			items.add(item);

		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{				
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflate the layout resource that'll be returned
		View rootView = inflater.inflate(R.layout.frag_list, container, false);
		lv = (ListView)rootView.findViewById(R.id.main_listview);		
		return rootView;
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		
		if(!paused){
			HashMap hm = (HashMap)(items.get(position));
			selectedPlan = (LinePlan) hm.get("plan_obj");
		
			final String kvpRequest = "<downloadFile kvpId=\"" + selectedPlan.getKvpId() + "\"";
			final String fileRequest = kvpRequest + " fileName=\""
					+ selectedPlan.getName() + "\"";
			final String downloadRequest = fileRequest + " fileType=\""
					+ selectedPlan.getFileType() + "\" />";
			
			pendingAction = 2;
		    DownloadProcessStarter.start(this, this.getActivity(),
					"generic.DownloadProzess",
					downloadRequest, null, null, null,
					true, false, true, false);
		}
		else{
		    DownloadProcessStarter.start(this, this.getActivity(),
					"generic.DownloadProzess",
					buildDownloadRequest(),
	 				null, null, null,
					true, false, true, false);
		}
		// Returning true consumes the long press, so no tap is delivered after it.
		return true;
		
	}
	
	@Override
	public void onDataAvailable(String result){
		
		String err = RegionManager.getErrorMessage();
		
		// On an error the list is rebuilt whatever pendingAction says, so a failed plan download
		// shows the list again instead of opening anything.
		if (err.length() != 0) {
			super.showErrorMessage(err, err);
			refreshList();
		}
		else{
			
			// Values other than 1 and 2 do nothing.
			switch(pendingAction){
			
			
				case(1):
					this.refreshList();
					break;
				case(2):
					this.openPlanFile();
					break;
			}
			
		}
	
		
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean processed = super.onOptionsItemSelected(item);
		
		if(!processed)
		{
			// The update entry is handled only if the base class did not already handle the item.
			if (item.getItemId() == R.id.menu_item_UpdateList)
			{
				DownloadProcessStarter.start(this, this.getActivity(),
						"generic.DownloadProzess",
						this.buildDownloadRequest(),		 				
		 				null, null, null,
						true, false, true, false);
				
				processed = true;
			}
		}
		return processed;
	}
	
	@Override
	protected String getScreenName(){
		
		return "LinienPlanList";
		
	}
	private String buildDownloadRequest(){
		
		int kvp = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt(
				"ACTIVE_KVP", -1);
		
		this.pendingAction = 1;
		// fileType "*" requests every file type. For example, region 12 gives downloadFileList
		// kvpId="12" fileType="*".
		return "<downloadFileList kvpId=\"" + kvp + "\" fileType=\"*\"/>";
	}
	
	private void openPlanFile(){
		String fileName = selectedPlan.getLocalFileName();

		String mimeType;
		
		// The suffix is checked without a dot. Anything not ending in "pdf" or "png" is treated as
		// HTML.
		if(fileName.toLowerCase(locale).endsWith("pdf"))
			mimeType= "application/pdf";
		else if(fileName.toLowerCase(locale).endsWith("png"))
			mimeType= "image/png";
		else {
			mimeType = "text/html";
		}

		// This probe carries only a type and no data. It is used only to check that some app can
		// view that type; if none can, a toast is shown instead.
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		target.setType(mimeType);

		final PackageManager packageManager = getActivity().getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(target,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() > 0) {

			try {

				File f = FileCache.getFile(getActivity(), fileName);
				// If the cached file is missing, nothing happens. Any exception, including one
				// from FileProvider, is only printed.
				if (f.exists()) {
					
					// The authority must match the provider declared for this package, or
					// getUriForFile throws.
					Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName()+".htdfileprovider", f); // 'content' Uri
					Log.i("LinienPlanList", "Uri: "+uri.toString());
					
					openWithViewer(mimeType,uri);


				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Toast.makeText(getActivity(),
					this.getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG).show();
		}
		
	}
	
	private void openWithViewer(String mimeType,Uri u) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(u, mimeType);
		
		
		
		int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
	
 
		// setFlags replaces all flags, so the intent carries only the read grant.
		i.setFlags(flags);
		            
		// Below KitKat, every app that can handle the intent is also given read access to the Uri
		// with an explicit grant.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                    .queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION );
            }
 
        }
		
		// The viewer is started only when some activity resolves the intent, so startActivity does
		// not fail when none is found.
		if (i.resolveActivity(getActivity().getPackageManager()) != null) {
			getActivity().startActivity(i);
		}
	}
	
}
