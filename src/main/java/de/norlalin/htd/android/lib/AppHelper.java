/*
 * Holds app-wide static state (app context, current selection, profile util and server URL) and
 * routes start-function codes to screens. init must run first, because every preference helper
 * reads the "HTD" preferences through appContext. The server URL comes from the config value
 * targetUrl plus "/portals/dataportal". Dev and test configs keep a URL already stored in
 * preferences, while any other config overwrites it. createFragment maps a code, taken from an int
 * or from a connector, to a fragment and sets HTDActivity.finish. processConnector serves requests
 * from other apps and reports result 1 for success and 2 for failure.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.config.ConfigReader;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.PauswahlFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.Selection;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketResponse;
import de.norlalin.htd.android.lib.pauswahl.obj.Topseller;
import de.norlalin.htd.android.lib.task.FavoritenAbfrageTask;
import de.norlalin.htd.android.lib.util.AppInfo;
import de.norlalin.htd.android.lib.util.ChoiceDialog;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DataTask;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.NotificationHelper;
import de.norlalin.htd.android.lib.util.ProfileUtil;
import de.norlalin.htd.android.lib.util.RegionManager;
import de.norlalin.htd.android.lib.util.XmlUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;

public class AppHelper {
	/**
	 * Layout ids of the main-menu buttons, exposed as constants so other classes can compare view
	 * ids against them.
	 */
	public static final int gekaufteTicketsButtonId = R.id.btn_GekaufteTickets;
	public static final int regionenButtonId = R.id.btn_Regionen;
	public static final int auskunftButtonId = R.id.btn_Auskunft;
	public static final int mitteilungenButtonId = R.id.btn_Mitteilungen;
	public static final int ticketKaufButtonId = R.id.btn_TicketKauf;
	public static final int favoritenButtonId = R.id.btn_Favoriten;

	private static final String logTag = AppHelper.class.getName();
	
	/**
	 * Set by init and again by processConnector; getPreference, saveServerUrl and addServerUrl
	 * dereference it, so they need one of those to have run first.
	 */
	private static Context appContext = null;
	private static ProfileUtil utilInstance = null;
	/**
	 * Created lazily by getSelection, so setSelection(null) makes the next getSelection start from
	 * a fresh Selection.
	 */
	private static Selection selection = null;
	private static Drawable drawable = null;
	private static String serverUrl = null;
	private static boolean active = false;


	/**
	 * Initialisiert den AppHelper
	 * @param context Der App Context
	 */
	public static void init(Context context){
		appContext = context;
		// Reset before resolution; both branches below then assign it, so after init it holds the
		// full portal URL.
		serverUrl = "";
		
		// Seeds the list only when the stored list is empty, so this runs once per fresh
		// preference store and the entries then persist across restarts.
		if (AppHelper.getServerUrlList().isEmpty()) {
			AppHelper.addServerUrl("http://beta.transitapp.example");
			AppHelper.addServerUrl("http://test.transitapp.example");
			AppHelper.addServerUrl("http://dev.transitapp.example");
			AppHelper.addServerUrl("https://partner-dev.example");
		}
		ConfigReader reader = new ConfigReader(context);
		String targetUrl = reader.getValue("targetUrl");
		// Only a missing key falls back to the default host; an empty configured value stays empty
		// and yields just "/portals/dataportal".
		if(!(targetUrl != null)) {
			targetUrl = "https://www.transitapp.example"; //DEFAULT fuer Server
		}

		if ((AppHelper.isDevServer()) || (AppHelper.isTestServer())) {
			resolveServerUrl(targetUrl + "/portals/dataportal");
		} else {
			saveServerUrl(targetUrl + "/portals/dataportal");
		}
	}
	
	/**
	 * 
	 * @return Der App Context
	 */
	public static Context getContext() {
		return appContext;
	}

	/**
	 * @return Gibt die aktuelle weitergeschaltete Auswahl zurueck
	 */
	public static Selection getSelection() {
		if (selection == null) selection = new Selection();
		return selection;
	}

	public static void setSelection(Selection selection) {
		AppHelper.selection = selection;
	}

	/**
	 * Cached on the first call; the context passed on later calls is ignored.
	 */
	public static ProfileUtil getUtil(Context context) {
		if (utilInstance == null) utilInstance = ProfileUtil.getInstance(context);		
		return utilInstance;
	}

	public static void setUtil(ProfileUtil utilInstance) {
		AppHelper.utilInstance = utilInstance;
	}
	
	public static String getPreference(String pref) {
		// A missing key reads as "", which resolveServerUrl and getServerUrlList treat as "not
		// set".
		SharedPreferences sharedPreferences = appContext.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		return sharedPreferences.getString(pref, "");
	}

	public static Drawable getDrawable() {
		return drawable;
	}
	
	public static String getServerUrl() {
		return serverUrl;
	}
	
	public static void resolveServerUrl(String targetUrl) {
		// A stored value wins over targetUrl; only an empty or missing preference causes targetUrl
		// to be saved.
		if(AppHelper.getPreference("serverUrl").compareTo("") == 0) {
			saveServerUrl(targetUrl);
		} else {
			serverUrl = AppHelper.getPreference("serverUrl");
		}
	}
	
	public static void saveServerUrl(String url) {
		SharedPreferences sharedPreferences = appContext.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		sharedPreferences.edit();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("serverUrl", url);
		// commit writes synchronously before the in-memory field is updated, so getServerUrl and
		// the stored preference agree afterwards.
		editor.commit();
		serverUrl = url;
	}
	
	/**
	 * Gib je nach Startfunktion das richtige Fragment zurueck.
	 * @param c Der Konnektor mit der Startfunktion.
	 * @return Fragment
	 */
	public static Fragment createFragment(ExternalConnector c) {
		return createFragment(0, c);
	}
	
	/**
	 * Gib je nach Startfunktion das richtige Fragment zurueck.
	 * @param from Die Startfunktion.
	 * @return Fragment
	 */
	public static Fragment createFragment(int from) {
		return createFragment(from, null);
	}
	
	/**
	 * Gib je nach Startfunktion das richtige Fragment zurueck.
	 * @param from Die Startfunktion, falls kein Konnektor vorliegt.
	 * @param c Der Konnektor oder null.
	 * @return Fragment
	 */
	private static Fragment createFragment(int from, ExternalConnector c) {
		
		BaseFragment frag = null;

		// Defaults to true; only codes 11, 31, 60 and 99 clear it, and those codes return no
		// fragment.
		HTDActivity.finish = true;
		// When a connector is given, its start function overrides from.
		int fromInt = c == null ? from : c.getStartFunction();
		switch (fromInt) {
			// Without a connector, or with a connector that has neither request XML nor request
			// ID, this opens product selection. With inline XML, the external fragment is the
			// listener of a query task. With a request ID, a progress dialog is shown while that
			// ID is queried.
			case 1:
			case 40:
				if (c == null) {
					frag = new ProductSelectionFragment();
					break;
				} else {
					// Test, ob AuskunftsRequest als XML vorliegt
					if(!TextUtils.isEmpty(c.getAuskunftRequest())){
						frag = new ExternalAuskunftFragment(c);
						try {
							RegionManager.getErrorMessage();
							new DataTask((DataAvailableListener) frag, 
									null,
							"ext.AuskunftsAnfrageProzess").execute("<requestVbaResponse />" + c.getAuskunftRequest(), null, null);
						} catch (Exception e) {
							Log.e(logTag, "Unexpected error: ", e);
						}
					} else if (!TextUtils.isEmpty(c.getAuskunftRequestID())) {
						RegionManager.getErrorMessage();
						frag = new ExternalAuskunftFragment(c);
						Dialog waitDialog = ChoiceDialog.showProgress(appContext);
						DataTask dataTask = new DataTask((DataAvailableListener) frag,
								waitDialog, "generic.AuskunftProzess");						
						// Builds the request from two tags, "rqp" with value "ext" and "ref" with
						// the request ID, sent as the "inf" operation.
						String auskunftUrl = "" + DateUtil.buildTag("rqp", "ext", null, null);
						auskunftUrl = auskunftUrl + DateUtil.buildTag("ref", c.getAuskunftRequestID(), null, null);
						dataTask.execute(auskunftUrl, "inf", null);
					} else {
						frag = new ProductSelectionFragment();
						break;
					}
				}
				break;
			// These codes are served by processConnector without a screen, so a null fragment is
			// returned.
			case 11:
			case 31:
			case 60:
			case 99:
				frag = null;
				HTDActivity.finish = false;
				break;
			case 3:
				frag = new MessageListFragment();
				break;
			case 5:
				frag = new TarifeFragment();
				break;
			case 2:
				frag = new AendernFragment();
				break;
			case 4:	
				frag = new RegionSelectFragment();
				break;
			case 6:
				frag = new FavoritenFragment();
				break;
			case 12:
				frag = new de.norlalin.htd.android.lib.pauswahl.StornoFragment();
				break;
			case 7:
				frag = new HelpFragment();
				break;
			case 20:
				// HSM screens start only after a reset of the HSM helper state.
				de.norlalin.htd.android.lib.hsm.HsmHelper.reset();
				frag = new BedienhinweiseFragment();
				break;
			case 21:
				de.norlalin.htd.android.lib.hsm.HsmHelper.reset();
				frag = de.norlalin.htd.android.lib.hsm.HsmHelper.createPage(10);
				break;
			case 23:
				de.norlalin.htd.android.lib.hsm.HsmHelper.reset();
				frag = de.norlalin.htd.android.lib.hsm.HsmHelper.createPage(20);
				break;
			case 25:
				frag = new DisruptionListFragment();
				break;
			case 26:
				// A web link needs both title and URL; otherwise the main menu is shown.
				if(c != null && !TextUtils.isEmpty(c.getWebViewTitle()) && !TextUtils.isEmpty(c.getWebViewUrl())) {
					frag = new WebLinkTarget();
					((WebLinkTarget)frag).setTitle(c.getWebViewTitle());
					((WebLinkTarget)frag).setUrl(c.getWebViewUrl());
					break;
				}
				else {
					frag = new MainMenuFragment();
					break;
				}
			case 30:
				// Without a connector, or when no favorite matches the ID, frag stays null while
				// finish stays true.
				if (c == null) break;
				int orderId = c.getFavorit();
				Favorite entry = DatabaseHelper.getInstance(appContext).getFavorite(orderId);
				if (entry != null) {
					// Only a return of 0 opens the product screen for the favorite's next
					// parameters. Any other value shows a notice, deletes the favorite and falls
					// back to product selection.
					if (getSelection().applyFavorite(entry.getTariffParams()) == 0) {
						Bundle args = new Bundle();
						args.putIntArray("nextParams", getSelection().getNextParams());
						args.putString("currTicket", getSelection().getCurrentTicket());
						frag = PauswahlFragmentFactory.create(args, null);
					} else {
						ChoiceDialog.showMessage(appContext, R.string.title_Hinweis,
						R.string.err_favorit_alte_tarifversion, R.string.polish_command_ok, null, true);
						DatabaseHelper.getInstance(appContext).deleteFavorite(entry);
						frag = new ProductSelectionFragment();
					}
				}
				break;

			case 71:
				if (c != null) {
					int topSellerId = c.getTopseller();
					// The connector's topseller number is 1-based and 0 means none; number 3
					// matches the entry at position 2.
					if (topSellerId != 0) {
						Topseller topSeller = null;
						for (Object item : getUtil(appContext).getTopsellers()) {
							Topseller eintrag = (Topseller) item;
							if (eintrag.getPosition() == c.getTopseller() - 1) {
								topSeller = eintrag;
								break;
							}
						}
						if (topSeller != null) {
							int[] currTarif = topSeller.getTariff();				
							// A fresh Selection replaces the current one before the topseller
							// tariff is applied.
							setSelection(new Selection());							
							Selection newSelection = getSelection();
							newSelection.setTariff(currTarif);								
							// Copies data values 0 to 5, so each topseller's data array needs at
							// least six entries.
							for (int i = 0; i <= 5; i++) {
								newSelection.setValue(i, topSeller.getData()[i]);
							}
							// If the first tariff parameter is preselected it is dropped, so
							// [7,2,5] becomes [2,5]; otherwise the full array is passed.
							int[] nextTarif = new int[currTarif.length - 1];
							if (newSelection.isPreselected(currTarif[0])) {
								for (int i = 0; i < currTarif.length - 1; i++) {
									nextTarif[i] = currTarif[i+1];
								}
							}
							else
								nextTarif = currTarif;
							Bundle args = new Bundle(); 
							args.putIntArray("nextParams", nextTarif);
							args.putString("currTicket", getSelection().getCurrentTicket());
							frag = PauswahlFragmentFactory.create(args, null);
						}
					}
				}
				break;
			// Unknown codes, and code 0 from the connector-only overload, open the main menu.
			default:
				frag = new MainMenuFragment();
				break;
		}
		return frag;
	}

	/**
	 * Kommunikation mit anderen Apps - Empfangenes Konnektorobjekt lesen und
	 * Ergebnis/Status fuer die rufende App setzen.
	 * 
	 * @param context Context
	 * @param conn Das Konnektorobjekt.
	 * @return ExternalConnector
	 */
	public static ExternalConnector processConnector(Context context, ExternalConnector conn) {		
		// Ergebniscode fuer die rufende App: 1 == ok, 2 == fehler
		int response = 2;
		appContext = context;
		// Code 11 returns from inside its case, and codes 31 and 60 return from inside theirs;
		// only 80, 99 and unknown codes reach the shared setResult at the end.
		int fromInt = conn.getStartFunction();
		
		switch(fromInt) {
			case 11:
				// The purchase response is Base64 text. Result 2 is set up front and changed to 1
				// only after every ticket is saved and the notification is updated.
				String result = conn.getTicketkaufResponse();
				conn.setResult(2);
				if(de.norlalin.htd.android.lib.util.StringUtil.isNotEmpty(result)) {
					byte[] data = null;
					try {
						 data = de.norlalin.sys4.lib.Base64Codec.decode(result.getBytes("UTF-8"), 0, result.getBytes("UTF-8").length);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				    // Only decoded content whose first byte is '<' is parsed as XML; anything else
				    // keeps result 2.
				    if (data[0] == '<') {
				    	try {
							Node doc = XmlUtil.parse(new String(data));						
							Collection<Ticket> tickets = new TicketResponse(doc).getTickets();
							for(Ticket ticket : tickets) {
								DatabaseHelper.getInstance(appContext).saveTicket(ticket);
								// When confirmation is requested, each saved ticket gets its own
								// confirmation task.
								if(conn.isConfirmTicket()) {
									DataTask dataTask = new DataTask(null,
											null, "generic.TicketBestaetigungProzess");		
									dataTask.execute(ticket.getId(), "confirmTicket", null);
								
								}
							}
							NotificationHelper.getInstance(appContext.getApplicationContext()).updateTickets(appContext.getString(R.string.notify_new_ticket));				
							conn.setResult(1);
							return conn;
						} catch (Exception ex){
							System.out.println( ex );
						}
				    }
				}		
				return conn;
			case 31:
				int dbId = conn.getFavorit();
				// The boolean from activateFavorite maps to 1 for true and 2 for false.
				boolean bRet = DatabaseHelper.getInstance(appContext).activateFavorite(dbId);
				if(bRet) {
					conn.setResult(1);
					return conn;
				}
				conn.setResult(2);
				return conn;			
			case 60:
				try {
					FavoritenAbfrageTask dataTask = new FavoritenAbfrageTask(context, conn);
					// get() blocks the calling thread until the query task finishes; the task's
					// favorites and result are copied onto conn.
					ExternalConnector cRet = dataTask.execute().get();
					conn.setFavoriten(cRet.getFavoriten());
					conn.setResult(cRet.getResult());
					Log.i(logTag, "response: " + conn.getResult());
					return conn;
				} catch (Exception e) {
					Log.e(logTag, "Unexpected error: ", e);
					// On an exception, conn is returned without this case setting a result.
					return conn;
				}
				
			case 80:
				try {
					SharedPreferences sharedPreferences = appContext.getSharedPreferences("HTD", Context.MODE_PRIVATE);
					// These two values are read before the clear and written back afterwards, so
					// they survive the reset; a missing ACTIVE_KVP is written back as -1.
					int activeKvp = sharedPreferences.getInt("ACTIVE_KVP", -1);
					String tarifVersion = sharedPreferences.getString("TARIF_STRUKTUR_VERSION", "");
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.clear();
					editor.commit();
					new AppInfo(appContext).reset();
					DatabaseHelper.getInstance(appContext).clearAll();
					editor = sharedPreferences.edit();
					editor.putString("TARIF_STRUKTUR_VERSION", tarifVersion);
					editor.putInt("ACTIVE_KVP", activeKvp);
					editor.commit();
					
					response = 1;
				} catch (Exception e) {
					response = 2;
				}
				break;

			case 99:
			try {

				// Both MSISDN and PIN are required. The MSISDN is stored as "uid" and the unlock
				// task then runs with the PIN, blocking on get() until it completes.
				if(!TextUtils.isEmpty(conn.getMsisdn()) && !TextUtils.isEmpty(conn.getPin())){
					DatabaseHelper.getInstance(appContext).setValue("uid", conn.getMsisdn());

						//Freischalten
					DataTask dataTask = new DataTask(null,
						null, "generic.FreischaltenProzess");
					dataTask.execute(null, "nutzerFreischalten", conn.getPin());			
					dataTask.get();
					response = 1;
					break;

				} else {
					Log.e(logTag, "Msisdn or Pin may not be NULL");
					response = 2;
				}
			} catch (Exception e) {
				Log.e(logTag, "Unexpected error: ", e);
			}
			break;
		}

		// Unknown start codes reach this point with response still 2.
		conn.setResult(response);
		return conn;
	}
	
	/**
	 * Goes through resolveServerUrl, so a server URL already in preferences takes precedence over
	 * the saved targetUrl.
	 */
	public static void restoreTargetUrl(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			String targetUrl = savedInstanceState.getString("targetUrl");			
			if(de.norlalin.htd.android.lib.util.StringUtil.isNotEmpty(targetUrl)) {
				resolveServerUrl(targetUrl + "/portals/dataportal");
			}			
		}
	}

	/**
	 * Adds the server url to the server url list
	 * @param serverUrl
	 */
	public static void addServerUrl(String serverUrl) {
		String temp = AppHelper.getPreference("serverUrlList");
		serverUrl = serverUrl.replace(";", ":");
		if(!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")){
			serverUrl = "http://" + serverUrl;
		}
		// no separator before the first entry, so the list has no empty first entry
		temp += (temp.length() == 0 ? "" : ";") + serverUrl;
		SharedPreferences sharedPreferences = appContext.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		sharedPreferences.edit();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("serverUrlList", temp);
		editor.commit();
	}

	/**
	 * 
	 * @return List of server urls
	 */
	public static List getServerUrlList() {
		// Returns an empty ArrayList when nothing is stored; otherwise returns a fixed-size
		// Arrays.asList view, to which callers cannot add.
		List<String> serverUrlList = new ArrayList<String>();
		String temp = AppHelper.getPreference("serverUrlList");
		if(!temp.equals("")) {
			serverUrlList = Arrays.asList(temp.split(";"));
		}
		return serverUrlList;
	}

	/**
	 * 
	 * @return True if the server Url is the development server
	 */
	public static boolean isDevServer() {
		// Rereads the config on each call and matches by substring, so any targetUrl containing
		// either host part counts.
		ConfigReader reader = new ConfigReader(appContext);
		String temp = reader.getValue("targetUrl");
		return temp != null && (temp.contains("region-a.transitapp.example") || temp.contains("dev.transitapp.example")); 
	}
	
	/**
	 * 
	 * @return True if the server Url is the test server
	 */
	public static boolean isTestServer() {
		ConfigReader reader = new ConfigReader(appContext);
		String temp = reader.getValue("targetUrl");
		if (temp != null && (temp.contains("region-b.transitapp.example") || temp.contains("beta.transitapp.example"))) {
			return true;
		} else 
			return false;
	}
	
	public static boolean isActive() {
		return active;
	}
}
