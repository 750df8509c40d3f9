package de.norlalin.htd.android.lib.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Display;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.AppConfig2;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.RegionManager;

/**
 * Compares the server's template version with the stored one for kvpId and reloads the template
 * when they differ.
 */
public class UpdateTemplateManager implements DataAvailableListener {

	private String logTag = "UpdateTemplateManager";

	private Context context;
	private Display display;
	private int kvpId = 0;

	public UpdateTemplateManager(Context context, int kvpId, Display display) {
		this.context = context;
		this.display = display;

		// -1 selects the active kvp from preferences and also writes it into the static
		// AppConfig2.kvpId.
		if (kvpId == -1) {
			// aktive kvp id mit uebergeben
			SharedPreferences prefs = DateUtil.getPreferences(this.context);
			this.kvpId = AppConfig2.kvpId = prefs.getInt("ACTIVE_KVP", -1);
		} else {
			this.kvpId = kvpId;
		}
	}

	@SuppressWarnings({ "unchecked", "hiding" })
	@Override
	public void onDataAvailable(String name) {

		String templateVersion= RegionManager.getTemplateVersion();

		String currTemplateVersion = DatabaseHelper.getInstance(context).getTemplateVersion(kvpId);
		Log.i(logTag, "Template version:" + templateVersion);

		Log.i(logTag, "old template version:" + currTemplateVersion);

		// Eine neue Version des Tarif wurde hochgeladen -> Dann soll das
		// Template ebenfalls aktualisiert werden
		boolean templateVersionChanged = !currTemplateVersion
				.equals(templateVersion);

		if (templateVersionChanged) {
			// Fallback size used when no display is given.
			int width = 240, height = 64;
			if (display != null) {
				width = display.getWidth();
				height = display.getHeight();
			}

			String downloadTemplate = "<downloadTemplate width=\""
					+ width + "\" height=\"" + height + "\" color=\"" + 32
					+ "\" kvpId=\"" + kvpId + "\"/>";

			// The new version is saved only once the template came, so a failed download is
			// asked for again at the next check.
			DownloadProcessStarter.start(new DataAvailableListener() {
				@Override
				public void onDataAvailable(String processName) {
					if (RegionManager.getErrorMessage().length() > 0) {
						return;
					}
					// aktuelle Version wieder sichern
					DatabaseHelper.getInstance(context).setTemplateVersion(kvpId,
							templateVersion);
					Log.i(logTag, "updated template version from " + currTemplateVersion
							+ " to " + templateVersion);
				}
			}, context,
					"generic.DownloadProzess", downloadTemplate, null, null,
					null, false, false, true, true);
		}

	}
	
	
	/**
	 * The answer arrives in onDataAvailable, which does not check the process name.
	 */
	public void requestVersionTemplate(){
		
		String downloadVersionTemplate = "<downloadVersionTemplate kvpId=\"" + kvpId
				+ "\"/>";

		DownloadProcessStarter.start(this, context, "generic.DownloadProzess",
				downloadVersionTemplate, null, null, null,
				false, false, true, false);		
	}

}
