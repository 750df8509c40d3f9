/*
 * Checks whether the server tariff version for the configured region differs from the app's
 * version and, if so, downloads the tariff and related data as a chain of requests. checkVersion
 * and every step send requests through DownloadProcessStarter with this object as listener.
 * onDataAvailable routes by process name: the version answer decides between downloading and
 * finishing, and each download answer advances the chain using the downloadStep counter. Region
 * and product ids come from static AppConfig2 fields, which must be set before the calls. At the
 * end of the chain the callback gets the region message and each added listener gets the process
 * event.
 */
package de.norlalin.htd.android.lib.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.AppConfig2;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.ProfileUtil;
import de.norlalin.htd.android.lib.util.RegionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Diese Klasse prueft, ob es fuer den aktiven Tarif in der Region eine neuere
 * Tarifversion gibt, und saugt dann alle Hotticketdaten ein.
 */
public class TarifUpdateManager implements DataAvailableListener {

	private static TarifUpdateManager instance = null;

	
	
	private String logTag = "TarifUpdateManager";

	/**
	 * Raw list of UpdateListener objects; each one is told of the process event once a download
	 * chain reaches its end.
	 */
	private List listeners = new ArrayList<UpdateListener>();

	private Context context = null;
	private Display display = null;
	private boolean showProgress = false;
	private boolean showErrors = false;
	private RegionChangeEvent processListener;
	private UpdateCallback callback = null;
	/**
	 * Remaining steps of the download chain. Every step uses the process name
	 * "generic.DownloadProzess", so this counter alone tells which answer arrived, and calling
	 * startDownload again during a chain resets it.
	 */
	private int downloadStep =0;

	public TarifUpdateManager(Context context, Display display,
			UpdateCallback callback, boolean showProgress, boolean showErrors) {
		this.context = context;
		this.display = display;
		this.callback = callback;
		this.showProgress = showProgress;
		this.showErrors = showErrors;
	}

	/**
	 * The result arrives in onDataAvailable under the name "generic.TarifVersionProzess".
	 */
	public void checkVersion() {

		String params = "<getVersion kvpId=\"" + AppConfig2.kvpId + "\"/>";
		DownloadProcessStarter.start(this, context,
				"generic.TarifVersionProzess", params, null, null, null,
				showProgress, false, true, true);
	}

	public void addListener(UpdateListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onDataAvailable(String name) {
		if (name.compareTo("generic.TarifVersionProzess") == 0) {
			// Wenn neue Tarifversion vorhanden -> update
			RegionManager.getMessage();

			// Active Tarif von Server
			SharedPreferences prefs = DateUtil.getPreferences(context);
			// The empty default means a missing server version differs from any non-empty app
			// version and forces a download.
			String currVer = prefs.getString("ACTIVE_TM_VERSION", "");
			// Aktive Tariftabelle in der App
			String currVerApp = ProfileUtil.getInstance(context).getVersion();

			Log.i(logTag, "currVer (Server):" + currVer);
			Log.i(logTag, "currVer (App):"
					+ ProfileUtil.getInstance(context).getVersion());
			// On a mismatch, the tariff of the stored ACTIVE_KVP region is marked invalid before
			// the download begins.
			if (currVerApp.compareTo(currVer) != 0) {
				// Alle Endgeraete als Tariffehler markieren
				DatabaseHelper.getInstance(context)
					.setTarifValid(prefs.getInt("ACTIVE_KVP", -1), false);
				// Tarif download starten
				startDownload(AppConfig2.kvpId);

			} else {
				Log.i(logTag, "dont update...");
				notifyCallback();
			}
		} else if (name.compareTo("generic.DownloadProzess") == 0) {

            // Example with styling: startDownload sets 5. The tariff answer makes it 4 and
            // requests style info, then 3 requests the template, 2 the logo and 1 the file list,
            // and the answer at 0 finishes. Without styling the count starts at 4, so the first
            // answer goes straight to the template.
            downloadStep--;

			switch(downloadStep){
				case 4:
					downloadStyleInfo(AppConfig2.kvpId, showProgress);
					break;
				case 3:
                    sendTemplateRequest(display, AppConfig2.kvpId, showProgress);
					break;
				case 2:
					downloadLogo(display, AppConfig2.kvpId, showProgress);
					break;
				case 1:
					downloadFileList(AppConfig2.kvpId, showProgress);
					break;
				default:
					notifyCallback();

					for (Iterator i = listeners.iterator(); i
						.hasNext();) {
					UpdateListener uL = (UpdateListener) i.next();
					// processListener stays null unless setProcessListener was called before the
					// chain ended.
					uL.onRegionEvent(processListener);
					}
					break;
			}
		}
	}

	public void startDownload(int kvpId) {
		Log.i(logTag, "download new...");
		downloadStep = 4; // 4 Fälle ohne Stylinginfos
		try {
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA);
			// Only a true downloadStyling metadata flag raises the count to 5. Missing metadata or
			// a missing package entry keeps it at 4, so the style info step is skipped.
			if(appinfo.metaData != null && appinfo.metaData.getBoolean("downloadStyling")){
				downloadStep++;
			}
		} catch (PackageManager.NameNotFoundException e) {}


		// The answer to this request is the first one to decrement downloadStep in
		// onDataAvailable.
		sendDownloadRequest(kvpId, AppConfig2.pvId, showProgress);
		
		Vector tmp = new Vector(); //Warum wird das denn gemacht ?
		//TODO Warum wird eine leere Liste erzeugt ?
		DatabaseHelper.getInstance(context).getProducts(kvpId, tmp);
	}


	private void sendDownloadRequest(int kvpId, int pvId, boolean showProgress){
		String request = "<downloadTarife kvpId=\"" + kvpId + "\" ipsConnectionId=\"\" ";
		// A pvId of 0 omits the attribute and asks for all products of the region. For example,
		// kvpId 7 with pvId 3 gives <downloadTarife kvpId="7" ipsConnectionId="" pvId="3"/>.
		if (pvId != 0)
			request += "pvId=\"" + pvId + "\"";
		request += "/>";

		DownloadProcessStarter.start(this, context, "generic.DownloadProzess", request, null, null, null, showProgress, false, true, showErrors);
	}

	private void sendTemplateRequest(Display display, int kvpId, boolean showProgress){
		String request = "<downloadTemplate width=\""
				+ display.getWidth() + "\" height=\""
				+ display.getHeight() + "\" color=\"" + 32
				+ "\" kvpId=\"" + kvpId + "\"/>";
		DownloadProcessStarter.start(this, context, "generic.DownloadProzess", request, null, null, null, showProgress, false, true, showErrors);
	}

	public void downloadStyleInfo(int kvpId, boolean showProgress){
		// With no region (-1) no request is sent, so the chain stops here after the callback and
		// the listeners are not notified.
		if (kvpId != -1) {
			String request = "<downloadStyleInfo kvpId=\"" + kvpId + "\" orgId=\"" + kvpId + "\"/>";
			DownloadProcessStarter.start(this, context, "generic.DownloadProzess",request, null, null, null, showProgress, false, true, showErrors);
		} else {
			Log.i(logTag, "dont update / kein Tarif aktiv");
			notifyCallback();
		}
	}

	private void downloadFileList(int kvpId, boolean showProgress) {
		String request = "<downloadFileList kvpId=\"" + kvpId + "\" fileType=\"*\"/>";
		DownloadProcessStarter.start(this, context, "generic.DownloadProzess", request, null, null, null, showProgress, false, true, showErrors);
	}

	private void downloadLogo(Display display, int kvpId,
			boolean showProgress) {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Densities not listed keep the 240 by 64 default. The listed low, high and extra-high
		// sizes are the medium 120 by 32 scaled by 0.75, 1.5 and 2.
		int width = 240;
		int height = 64;
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			width = 90;
			height = 24;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			width = 120;
			height = 32;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			width = 180;
			height = 48;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			width = 240;
			height = 64;
			break;

		}

		String request = "<downloadLogo width=\""+width+"\" height=\""+height+"\" color=\"" + 32
				+ "\" kvpId=\"" + kvpId + "\"/>";
		DownloadProcessStarter.start(this, context, "generic.DownloadProzess",
				request, null, null, null, showProgress, false, true,
				showErrors);
	}

	private void notifyCallback() {
		Log.i(logTag, "informListener()");

		if (callback != null) {
			String msg = RegionManager.getMessage();

			// A null or empty region message means success without text; otherwise the message is
			// passed on.
			if (msg == null || msg.length() == 0) {
				callback.onComplete();			
			} else {
				callback.onComplete(msg);
			}
		}

	}

	public void setProcessListener(RegionChangeEvent processListener) {
		this.processListener = processListener;
	}

}
