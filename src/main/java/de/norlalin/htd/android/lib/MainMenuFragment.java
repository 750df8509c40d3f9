/*
 * Shows the main menu as a list. The rows come from MenuOrder.mainMenu, and taps go through
 * DrawerItemClickListener to the hosting activity. onCreateView finds the list view, and
 * onActivityCreated, which the fragment lifecycle calls after it, fills the list and wires it up.
 * The listener gets no drawer, so it never closes one.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.util.MenuOrder;

import java.util.ArrayList;

public class MainMenuFragment extends BaseFragment {

	private ListView lv;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//update main menu items
		if(getActivity()!=null && lv != null) 
		{
			// The same list object goes to both the adapter and the listener, so a tapped position
			// always maps to the row that is shown.
			ArrayList userMenuItems = MenuOrder.mainMenu(getHtdActivity()); 
			SimpleAdapter sa = new SimpleAdapter(getActivity(), 
					userMenuItems, R.layout.menu_row,
		            new String[] {"title","icon" }, new int[] {R.id.txt_title,R.id.img_user});
			lv.setAdapter(sa); 
			lv.setOnItemClickListener(new DrawerItemClickListener(getHtdActivity(), userMenuItems, null, null));	
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		// Runs on every resume, before the title is updated.
		setActivityFlag("MainMenu", false);
		
		this.updateTitle(getString(R.string.title_HT));	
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
	protected String getScreenName(){
		
		return "MainMenu";
		
	}
}
