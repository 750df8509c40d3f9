/*
 * Lists the messages stored in the database, shows a tapped message in a dialog and marks it read
 * when that dialog is answered. A long press offers delete or sync, or starts a sync directly on
 * the empty placeholder. Sync results arrive in onDataAvailable, which reloads the list from the
 * database. Every resume reloads the list and clears message notifications. selectedMessage
 * carries the tapped or long-pressed message from the click handler to the dialog callback, which
 * clears it again.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Message2;
import de.norlalin.htd.android.lib.util.ChoiceDialog;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.NotificationHelper;
import de.norlalin.htd.android.lib.util.RegionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

/** 
 * Lists the messages stored in the data base 
 */

public class MessageListFragment extends BaseFragment 
implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
	DataAvailableListener, DialogResultListener 
{

	/** List items of all messages */
	@SuppressWarnings("rawtypes")
	private ArrayList items = new ArrayList();
	private ListView lv;
	/**
	 * Holds the message dialog, so onClick can tell its answer apart from other dialogs.
	 */
	private Dialog dialog = null;

	private Message2 selectedMessage = null;
	
	/**
	 * Holds the delete-or-sync dialog. onDialogResult acts on an entry only when the result comes
	 * from this dialog.
	 */
	private ChoiceDialog actionDialog = null;


	/**
	 * Constructor
	 */
	public MessageListFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
		this.refreshList();
		// Messages are on screen now, so their notifications are removed.
		NotificationHelper.getInstance(getActivity().getApplicationContext()).cancelMessages();
	}
	
	private void refreshList(){
		//load messages from data base
		loadMessages();

		// With no messages, the inherited placeholder rows are shown and paused blocks taps. The
		// long-press listener is still set, so a long press can start a sync.
		if (items.size() == 0) {
			this.addEmptyEntry();
			paused = true;

			SimpleAdapter sa = new SimpleAdapter(getActivity(), menuItems,
					R.layout.menu_row_text_only, new String[] { "title" },
					new int[] { R.id.txt_title });
			lv.setAdapter(sa);
		} else {

			// The four keys feed four views in order: title, icon, date and preview.
			SimpleAdapter sa = new SimpleAdapter(getActivity(), items,
					R.layout.mitteilung_listitem, new String[] { "title", "icon", "datum", "short"},
					new int[] { R.id.text1, R.id.imageView1, R.id.text1a, R.id.text2});
			
			paused = false;
			lv.setAdapter(sa);
			lv.setOnItemClickListener(this);
		}
					
		lv.setOnItemLongClickListener(this);
	
		updateTitle(getString(R.string.menu_Informationen));

	}
	

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		
		if (!paused) {
			HashMap item = (HashMap) this.items.get(position);
			
			selectedMessage = (Message2) item.get("msg_obj");
			
			// This fragment is passed as the listener, so the answer comes back through onClick.
			this.dialog = ChoiceDialog.showMessage(
					getActivity(), (String)item.get("title"), (String)item.get("msg"), -1, R.string.polish_command_ok, this, false);
			
		}

	}

	/**
	 * Read messages from the data base and add them to the list items.
	 */
	private void loadMessages() 
	{
		items = new ArrayList();

		// Array anlegen und Items einfügen
		for (Message2 m : (Collection<Message2>) DatabaseHelper.getInstance(getActivity()).getMessages())
		{		
			Calendar zeit = Calendar.getInstance();
			zeit.setTime(m.getDate());
			
			HashMap item;

			item = new HashMap();
			item.put("icon", m.getIcon());
			item.put("title", m.getTitle());
			item.put("datum", DateFormatter.formatDate(zeit));
			item.put("msg", m.getText());
			
			// The preview keeps the first 50 characters and adds " ... ". For example, an
			// 80-character text is cut to 50 characters, while a text of exactly 50 is kept whole.
			if(m.getText().length()>50){
				
				item.put("short", m.getText().substring(0,50)+" ... ");
			}
			else{
				item.put("short", m.getText());
			}
			item.put("msg_obj", m);

	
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
		lv.setOnItemClickListener(this);
		
		
		return rootView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The base class handles the click first. Only an answer to the message dialog marks the
		// message read.
		super.onClick(dialog, which);
		
		if(dialog == this.dialog)
		{
			selectedMessage.setRead(true);
			selectedMessage = null;
			
			// Reloading from the database drops the dialog's state and redraws the list.
			this.refreshList();
		}

	}
	
	@Override
	public void onDialogResult(Dialog dialog, int buttonType, int otherType,
			String result) {

		if(dialog == this.actionDialog)
		{
			// otherType carries the string id of the chosen entry, which is the same id used to
			// build the entries.
			if(otherType == R.string.polish_command_delete)
			{
				DatabaseHelper.getInstance(getActivity()).deleteMessage(selectedMessage);
				this.refreshList();
			}
			else if(otherType == R.string.menu_Aktualisieren)
			{
			
				DownloadProcessStarter.start(this,
						getActivity(),
						"generic.SyncTicketStoreProzess",
						null,
						"syncStore", null, null,
						true, false, true, false);

				
			}
		}
		
		// This runs for any dialog passed in, not only actionDialog, so the selection is cleared
		// and the dialog closed in every case.
		selectedMessage = null;
		dialog.dismiss();
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {

		// A long press on the empty placeholder starts a store sync for a registered user
		// ("REG_MOB" set, as UpdateManager.syncTicketStore asks) and shows the login notice otherwise.
		if(paused){
			final String r = DateUtil.getPreferences(getActivity()).getString("REG_MOB", "");
			
			if(!r.equals(""))
			{
				DownloadProcessStarter.start(this,
						this.getActivity(),
						"generic.SyncTicketStoreProzess",
						null,
						"syncStore", null, null,
						true, false, true, false);		
			}
			else{
				this.showErrorMessage(this.getString(R.string.msg_FunktionErstNachLogin), 
						"Diese Funktion steht erst nach dem Login zur Verfügung.");
			}
		}
		else
		{
			// Remembered for onDialogResult, which deletes this message if delete is chosen.
			selectedMessage = (Message2) ((HashMap)items.get(position)).get("msg_obj");
	
			
			// entries and icons are parallel arrays, one icon value per entry.
			final int[] entries = {R.string.polish_command_delete, R.string.menu_Aktualisieren};
			final int[] icons = {0,0};
			this.actionDialog = ChoiceDialog.createChoiceDialog(
					getActivity(), entries, icons, "", this);
			actionDialog.show();
		}
		// Returning true consumes the long press, so no tap follows it.
		return true;
	}

	@Override
	public void onDataAvailable(String result)
	{
		String err = RegionManager.getErrorMessage();
		
		// Unlike the list refresh on success, an error leaves the current list on screen.
		if (err.length() != 0) {
			super.showErrorMessage(err, err);
		}
		else
		{
			this.refreshList();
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
			// The update entry starts the same store sync as the long press, but only if the base
			// class did not handle the item.
			if (item.getItemId() == R.id.menu_item_UpdateList)
			{
				DownloadProcessStarter.start(this,
						this.getActivity(),
						"generic.SyncTicketStoreProzess",
						null,
						"syncStore", null, null,
						true, false, true, false);
				processed = true;
			}
		}
		return processed;
	}
	
	
	@Override
	protected String getScreenName(){
		
		return "Mitteilungen";
		
	}
}
