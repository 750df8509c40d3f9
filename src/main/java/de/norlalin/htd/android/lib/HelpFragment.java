/*
 * Shows a list of five help entries, each tied to a string resource, and opens the chosen one as a
 * web page. onCreateView works out the active region id, first from preferences and then from the
 * database value "pkvp", loads a region-to-contact-link map from an asset, and derives two base
 * URLs from that region's registration URL. onResume rebuilds the rows, and onItemClick matches
 * the tapped title against the string resources to pick a URL for a WebLinkTarget. Clicks rely on
 * onCreateView having set both URLs first.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.DbObject;
import de.norlalin.htd.android.lib.util.AppConfig2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public class HelpFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Rows for the adapter, each a map with "icon" and "title". loadMenuItems replaces it on every
	 * resume, and onItemClick reads it by position.
	 */
	private ArrayList menuItems2 = new ArrayList();
	private ListView lv = null;
	/**
	 * baseUrl and helpUrl are set together in onCreateView, either from the region's registration
	 * URL or both to the same fallback address.
	 */
	private String baseUrl = "";
	private String helpUrl = "";
	
	/**
	 * Maps a region id, as a string, to a contact URL. It stays empty if the asset cannot be read.
	 */
	private Properties supportLinks = new Properties();

	@Override
	public void onAttach(android.app.Activity abstractActivity) {
		super.onAttach(abstractActivity);
		this.updateTitle(getString(R.string.menu_Hilfe));
		
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState)  {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i("Hilfe", "onCreateView - used to read data from DB");
		
		// Inflate the layout resource that'll be returned
		View rootView = inflater.inflate(R.layout.frag_list, container, false);
		lv = (ListView)rootView.findViewById(R.id.main_listview);
		lv.setOnItemClickListener(this);
		
		int kvp = 0;
		
		try{
			SharedPreferences app_prefs = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
			// A stored id of 0, which is also the default when the key is absent, sends the lookup
			// on to the database value.
			kvp = app_prefs.getInt("ACTIVE_KVP", 0);
		}catch(NumberFormatException e){} //ignore
		
		// A missing or non-numeric config value leaves 0, and the pages fall back to the general ones
		// (as in BaseFragment.getAgbUrl).
		if(kvp == 0)
			try{
				kvp = Integer.parseInt(DatabaseHelper.getInstance(getActivity()).getValue("pkvp"));
			}catch(NumberFormatException e){} //ignore
		
		//parse support link map
		try {
		    // If the asset cannot be opened or read, only the stack trace is printed and the
		    // contact entry falls back to the per-language page.
		    InputStream rawResource = getActivity().getAssets().open("support_links.properties");
		    try {
		        supportLinks.load(rawResource);
		    } finally {
		        rawResource.close();
		    }
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
 		//get Base URI from database
		de.norlalin.htd.android.lib.dbobj.DbObject kvpObj = DatabaseHelper.getInstance(getActivity()).getKvp(kvp);
		if(kvpObj != null && kvpObj.getRegistrationUrl() != null){
			String regUrl = kvpObj.getRegistrationUrl();
			// Keeps everything up to and including "/x/" and appends the region id. For example, a
			// URL ending in "/x/register.flow" with region 42 becomes the same prefix followed by
			// "/x/42".
			this.baseUrl = regUrl.substring(0,  regUrl.indexOf("/x/")+3)+(kvp);
			// Dropping "register.flow" leaves the directory of the registration page, and the
			// terms page is looked up there.
			this.helpUrl = regUrl.replace("register.flow", "");
		}
		else {			
			// Later branches compare baseUrl with this exact string to detect the fallback, so the
			// two must stay identical.
			this.baseUrl = "https://tickets.example/";
			this.helpUrl = "https://tickets.example/";
		}
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView ls,View liView, int idx, long evt) {
		
		HashMap item = (HashMap)(menuItems2.get(idx));
		String linkTitle = (String)item.get("title");
		
		// Adds the device language as a path level. For example, base ".../x/42" with German gives
		// ".../x/42/de/".
		String baseUrl2 = baseUrl+"/"+Locale.getDefault().getLanguage()+"/";
		String link = "";
		boolean forceWebView = false;
		
		// Titles are compared with the same resource strings loadMenuItems used to build the rows.
		// A title that matches none leaves link empty.
		if(linkTitle.compareTo(this.getText(R.string.menu_FAQ).toString()) == 0)
		{
			link = "https://tickets.example/faq/";
			forceWebView = true;
		}
		else if(linkTitle.compareTo(this.getText(R.string.menu_Kontakt).toString()) == 0)
		{
			// The lookup uses AppConfig2.kvpId, not the region id worked out in onCreateView.
			link = (String) supportLinks.get(""+AppConfig2.kvpId);
			
			if(link == null)
				link = baseUrl2+"kontakt.html";

		}
		else if(linkTitle.compareTo(this.getText(R.string.menu_Impressum).toString()) == 0)
			link = "https://tickets.example/impressum/";
		
	
		else if(linkTitle.compareTo(this.getText(R.string.menu_DS).toString()) == 0)
		{
			if(AppConfig2.kvpId == 6013)
				link = "https://transit.example/datenschutz";
			else{
				// The fallback base has no per-language pages, so the base address itself is
				// opened.
				if(this.baseUrl.equals("https://tickets.example/"))
					link = baseUrl; 
				else	
					link = baseUrl2+"datenschutz.html";
			}
		}
		else if(linkTitle.compareTo(this.getText(R.string.menu_AGB).toString()) == 0)
		{
			
			if(this.baseUrl.equals("https://tickets.example/"))
				link = "https://tickets.example/";
			else
				link = helpUrl+ "agb.html";
		}
		
		Log.i("Hilfe", "Öffne URL "+link);
		
		WebLinkTarget lt = new WebLinkTarget();
		lt.setTitle(linkTitle);
		lt.setUrl(link);
		lt.setForceWebView(forceWebView);
		
		this.showFragment(lt);
	}
	
	private void loadMenuItems(){

		
		// A new list on every resume keeps repeated resumes from piling up duplicate rows.
		this.menuItems2 = new ArrayList();
		
		// Each pair is a drawable id and a string id, and the row order follows this array. The
		// adapter maps only "title", so the icon is stored but not shown.
		int[][] menu_24_Icons = {
				{R.drawable.ic_hilfe, 				R.string.menu_FAQ},
				{R.drawable.ic_phone, 				R.string.menu_Kontakt},
				{R.drawable.ic_paragraph, 			R.string.menu_AGB},
				{R.drawable.ic_doc, 				R.string.menu_DS},
				{R.drawable.ic_doc, 				R.string.menu_Impressum}
		};

		for(int i=0;i<menu_24_Icons.length;i++) {
			HashMap hm = new HashMap();
			hm.put("icon", menu_24_Icons[i][0]);
			hm.put("title", this.getText(menu_24_Icons[i][1]).toString());
			menuItems2.add(hm);
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("Hilfe", "onResume()");
		this.loadMenuItems();

		SimpleAdapter sa = new SimpleAdapter(getActivity(),menuItems2, R.layout.menu_row_text_only,
				new String[] {"title"}, new int[] {R.id.txt_title});
		// The adapter is set on every resume because the rows list has just been replaced.
		this.lv.setAdapter(sa);

	}
	
	@Override
	protected String getScreenName() {
		return "Hilfe";
	}

}
