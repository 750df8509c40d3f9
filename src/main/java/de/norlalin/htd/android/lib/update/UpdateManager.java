/*
 * Offers entry points for news, ticket sync, the organisation list and the tariff update. Each one
 * either starts a server process with this object as listener or, when its preconditions fail,
 * reports completion at once. onDataAvailable turns every answer except the notification id
 * registration into a callback call that carries the region message, if any. startUpdate stores
 * the region and product ids in static AppConfig2 fields, then hands the work to a
 * TarifUpdateManager that shares the same callback: a full download after a tariff structure
 * change, otherwise a version check.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Display;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ConfigReader;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.AppConfig2;
import de.norlalin.htd.android.lib.util.ChoiceDialog;
import de.norlalin.htd.android.lib.util.ContextUtil;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.RegionManager;
import de.norlalin.htd.android.lib.util.TicketEntry;
import de.norlalin.htd.android.lib.util.TicketRequest;

import java.util.Vector;

public class UpdateManager implements DataAvailableListener {


	private Context context = null;
	private UpdateCallback callback = null;
	private Display display = null;
	private boolean showProgress = false;
	private int kvpId = 0;


	public UpdateManager(Context context, UpdateCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void checkNews(boolean showProgress) {
		SharedPreferences prefs = context.getSharedPreferences("HTD",
				Context.MODE_PRIVATE);
		String registeredMobile = prefs.getString("REG_MOB", "");
		String uid = DatabaseHelper.getInstance(context).getValue("uid");

		// Both a registered mobile number and a uid must be non-empty; otherwise the callback
		// fires at once, so callers are not left waiting.
		if (registeredMobile.length() > 0 && uid.length() > 0) {

			DownloadProcessStarter.start(this, context,
					"web.ManageNewsProcess", registeredMobile, "alias", null, null,
					showProgress, false, true, true);
		} else {
			notifyCallback();
		}

	}

	public void syncTicketStore(boolean showProgress) {
		SharedPreferences prefs = context.getSharedPreferences("HTD",
				Context.MODE_PRIVATE);
		String mobNumberToken = prefs.getString("REG_MOB", "");
		String uid = DatabaseHelper.getInstance(context).getValue("uid");

		// Same precondition as checkNews; the sync process gets no request body.
		if (mobNumberToken.length() > 0 && uid.length() > 0) {

			DownloadProcessStarter.start(this, context,
					"generic.SyncTicketStoreProzess", null, "syncStore", null, null,
					showProgress, false, true, true);
		} else {
			notifyCallback();
		}

	}

	public void startUpdate(Activity activity, Display display, int kvpId, int pvId, boolean showProgress) {
		this.display = display;
		this.showProgress = showProgress;
		// pvId: Nach Moeglichkeit nur ein bestimmtes
		// Produkt aus einer Region runterladen, default 0 = alle Produkte der Region.
		AppConfig2.kvpId = kvpId;
		AppConfig2.pvId = pvId;
		// The tariff manager reads AppConfig2.kvpId only when it sends requests, so resolving -1
		// below still takes effect even though the manager is created first.
		TarifUpdateManager tarifManager = new TarifUpdateManager(activity, this.display, callback, this.showProgress, true);
		tarifManager.setProcessListener(RegionChangeEvent.APP_START);

		if (kvpId == -1) {
			// aktive kvp id mit uebergeben
			SharedPreferences prefs = DateUtil.getPreferences(context);
			// A kvpId of -1 is replaced by the stored active region, which is itself -1 when none
			// is stored.
			AppConfig2.kvpId = prefs.getInt("ACTIVE_KVP", -1);
		}

		// Decided on the kvp in use, so -1 updates the active kvp
		if (AppConfig2.kvpId != -1) {

			// A helper instance without a callback; the structure methods use only the context
			// they are given.
			UpdateManager um = new UpdateManager(context, null);
			if (um.isTarifStructureOutdated(context)) {

				// The new structure version is saved before resetting and downloading, so the next
				// start takes the version check path even if this download does not finish.
				um.saveTarifStructureVersion(context);
				// Tarifstruktur veraltet
				um.resetInactiveTarifs(activity, context);
				tarifManager.startDownload(AppConfig2.kvpId);
			} else {
				tarifManager.checkVersion();
			}
		} else {
			Log.i("UpdateManager", "dont update / kein Tarif aktiv");
			notifyCallback();
		}
	}

	public void loadOrganisations(boolean showProgress) {
		// Stored regions are cleared before the request, so they stay empty until a non-empty
		// answer is saved.
		DatabaseHelper.getInstance(context).clearRegions();
		DownloadProcessStarter.start(this, context, "generic.ListOrganisationProzess", null,
				"listOrganisations", null, null, showProgress, false, true,
				true);

	}
	

	@SuppressWarnings({ "unchecked" })
	@Override
	public void onDataAvailable(String name) {
		if (name.compareTo("generic.ListOrganisationProzess") == 0) {
			// store selected Regions in database
			
			if(RegionManager.getRegions().size() == 0){
				// The dialog appears only when the context can show one, but the callback fires in
				// both cases.
				if(ContextUtil.canShowDialog(context)){
					ChoiceDialog.showMessage(context, R.string.noRegionFoundTitle, R.string.noRegionFound, 0, new DismissDialogListener(this), true);
				}
				notifyCallback();
			} else {
				DatabaseHelper.getInstance(context).saveRegions(RegionManager.getRegions());
				notifyCallback();
			}
		}else if(name.equals("generic.RegisterNotificationIdProzess")){
			//hier wird kein Callback aufgerufen
		}else {
			notifyCallback();
		}

	}

	private void notifyCallback() {
		Log.i("UpdateManager", "informListener()");

		if (callback != null) {
			String msg = RegionManager.getMessage();

			if (msg == null || msg.length() == 0) {
				callback.onComplete();
			} else {
				callback.onComplete(msg);
			}
		}

	}


	public boolean isTarifStructureOutdated(Context context) {
		boolean tarifStrukturOutdated = true;
		SharedPreferences prefs = context.getSharedPreferences("HTD",
				Context.MODE_PRIVATE);
		String oldStructure = prefs.getString("TARIF_STRUKTUR_VERSION", "");

		ConfigReader configReader = new ConfigReader(context);
		String newStructure = configReader.getValue("tmsv");

		// The structure counts as outdated on first run, when nothing is stored, or whenever the
		// config value differs, e.g. stored "3" and config "4".
		if (oldStructure.length() == 0 || newStructure.compareTo(oldStructure) != 0) {
			tarifStrukturOutdated = true;
		} else {
			tarifStrukturOutdated = false;
		}

		return tarifStrukturOutdated;
	}

	public void saveTarifStructureVersion(Context context) {

		SharedPreferences prefs = context.getSharedPreferences("HTD",
				Context.MODE_PRIVATE);

		String version = "";
		ConfigReader configReader = new ConfigReader(context);
		version = configReader.getValue("tmsv");

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TARIF_STRUKTUR_VERSION", version);
		// commit writes synchronously, so the version is stored before startUpdate goes on.
		editor.commit();

	}

	public void resetInactiveTarifs(Activity activity, Context context) {

		Vector allKvps = null;
		SharedPreferences prefs = context.getSharedPreferences("HTD",
				Context.MODE_PRIVATE);
		int currActiveKvp = prefs.getInt("ACTIVE_KVP", -1);
		// Without an active region nothing is reset and no ticket request is made.
		if (currActiveKvp != -1) {
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			allKvps = dbHelper.getKvps();
			// remove only kvps that are NOT active
			Vector kvpsInactive = new Vector();
			// Entries flagged inactive are collected first and then marked as invalid tariffs in a
			// second loop; entries not flagged inactive keep their state.
			for (int i = 0; i < allKvps.size(); i++) {
				TicketEntry entry = (TicketEntry) allKvps.get(i);
				if (entry.isInactive() == true) {
					kvpsInactive.add(entry);
				}
			}

			for (int i = 0; i < kvpsInactive.size(); i++) {
				TicketEntry entry = (TicketEntry) kvpsInactive
						.elementAt(i);

				dbHelper.setTarifValid(entry.getKvp(), false);
			}
			
			TicketRequest tr = new TicketRequest(activity, context, null);
			// The ticket request runs for the active region only after the inactive ones are
			// marked.
			tr.execute(currActiveKvp);
			
		}

	}
}
