/*
 * Turns a tap on a menu row into an action on the hosting HTDActivity. Each row in items is a
 * HashMap holding a "title" and an integer "action" code, and the code picks a button id, a string
 * id or a new fragment that is handed to the activity. Afterwards the drawer is closed if one was
 * given and it is open. The drawer and its list may be null, as MainMenuFragment passes them, and
 * then nothing is closed.
 */
package de.norlalin.htd.android.lib;

import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawerItemClickListener implements ListView.OnItemClickListener {
	private static final String TAG = DrawerItemClickListener.class.getName();

	private HTDActivity activity;
	private DrawerLayout drawer;
	private ListView drawerList;
	@SuppressWarnings("rawtypes")
	private ArrayList items;
	
	public DrawerItemClickListener(HTDActivity activity, @SuppressWarnings("rawtypes") ArrayList items, DrawerLayout drawer, ListView drawerList){
		this.activity = activity;
		this.drawer = drawer;
		this.drawerList = drawerList;
		this.items = items;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// position indexes the same list the adapter was built from, so both must hold the same
		// rows in the same order, and each row must be a HashMap.
		HashMap selectedItem = (HashMap)this.items.get(position);
		String title = (String)selectedItem.get("title");
		// action code of the menu entry
		int targetId = (Integer)selectedItem.get("action");

		// Codes 11 and 18 open fragments under a menu id, 12 and 13 pass string ids instead of
		// view ids, and 17 pushes a fragment. Code 16, like any other unlisted code, only logs the
		// title and code.
		switch (targetId) {
		case 0:
			activity.performMenuAction(R.id.btn_Home);
			break;
		case 1:
			activity.performMenuAction(R.id.btn_TicketKauf);
			break;
		case 2:
			activity.performMenuAction(R.id.btn_Favoriten);
			break;
		case 3:
			activity.performMenuAction(R.id.btn_GekaufteTickets);
			break;
		case 4:
			activity.performMenuAction(R.id.btn_Indiv);
			break;
		case 5:
			activity.performMenuAction(R.id.btn_Auskunft);
			break;
		case 6:
			activity.performMenuAction(R.id.btn_Regionen);
			break;
		case 7:
			activity.performMenuAction(R.id.btn_Konto);
			break;
		case 8:
			activity.performMenuAction(R.id.btn_Mitteilungen);
			break;
		case 9:
			activity.performMenuAction(R.id.btn_Hilfe);
			break;
		case 10:
			activity.performMenuAction(R.id.btn_ExtRegionen);
			break;
			
		case 11:
			activity.openFragment(new LinePlanListFragment(), R.id.btn_Auskunft);
			break;

		case 12:
			activity.performMenuAction(R.string.menu_Facebook);
			break;
		case 13:
			activity.performMenuAction(R.string.menu_Twitter);
			break;
			
		case 14:
			activity.performMenuAction(R.id.btn_Mehr);	
			break;
			
		case 15:
			activity.performMenuAction(R.id.btn_Finish);			
			break;
			
		case 17:
			activity.pushFragment(new ServiceOverviewFragment());
			break;
			
		case 18:
			activity.openFragment(new ServerChangeFragment(), R.string.menu_server_change);
			break;

		default:
			Log.e(TAG, "undefined action ("+title+"): "+targetId);
			break;
		}
		
		// This runs after every code, including unknown ones, so the drawer closes even when no
		// action ran.
		if(drawer!=null && drawerList!=null && drawer.isDrawerOpen(drawerList))
			drawer.closeDrawer(drawerList);
	}
}
