/*
 * Builds the entry lists for the main menu and the side drawer from a comma-separated string of
 * function numbers. The string comes from the config keys mainMenuOrder and drawerMenuOrder, with
 * a built-in default when the key is not set. buildMenu parses each number, and addMenuItem turns
 * it into a HashMap with the keys icon, title and action. The menu keeps the order of the string.
 * Some numbers produce no entry when their condition fails or the number is unknown.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ConfigReader;
import de.norlalin.htd.ipsi.IpsiCheck;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Verwaltung der Menuanordnung im Hauptmenu und im einklappbaren Seitenmenu,
 * jeweils getrennt fuer Hauptmenu und Seitenmenu
 */
public class MenuOrder
{
  private static final String logTag = MenuOrder.class.getName();
  
  /**
   * Anordnung der Funktionen fuer das Hauptmenu
   * @param activity Vater fuer Text
   * @return Anordnung
   */
  public static ArrayList mainMenu(HTDActivity activity)
  {
    // Entries 4, 5 and 18 appear only when their conditions hold, so the menu can be shorter than
    // this list.
    String defaultMenu = "1,2,3,4,5,6,7,8,9,18";
    ConfigReader configReader = new ConfigReader(activity);
    String menuOrder = configReader.getValue("mainMenuOrder");
    // A missing or empty config value falls back to the default order.
    if (!StringUtil.isNotEmpty(menuOrder))
    {
      menuOrder = defaultMenu;
    }
    return buildMenu(activity, menuOrder);
  }
  
  /**
   * Anordnung der Funktionen fuer das Seitenmenu
   * @param activity Vater fuer Text
   * @return Anordnung
   */
  public static ArrayList drawerMenu(HTDActivity activity)
  {
    // Same as the main menu default, plus a leading 0 for Home.
    String defaultMenu = "0,1,2,3,4,5,6,7,8,9,18";
    ConfigReader configReader = new ConfigReader(activity);
    String menuOrder = configReader.getValue("drawerMenuOrder");
    if (!StringUtil.isNotEmpty(menuOrder))
    {
      menuOrder = defaultMenu;
    }
    return buildMenu(activity, menuOrder);
  }
  
  private static ArrayList buildMenu(HTDActivity activity, String menuOrder)
  {
    // The entries are not trimmed. In "1, 2" the second entry is " 2", which Integer.valueOf
    // rejects, so that entry is logged and skipped.
    String[] menuEntries = menuOrder.split(",");
    ArrayList menu = new ArrayList();
    for (int i=0; i<menuEntries.length; i++)
    {
      try
      {
        // The Integer is unboxed to int. addMenuItem returns the same list instance it was given.
        menu = addMenuItem(menu, Integer.valueOf(menuEntries[i]), activity);
      }
      catch (NumberFormatException e)
      {
        Log.e(logTag, "Funktionsnummer falsch definiert: " + menuEntries[i]);
      }
    }
    return menu;
  }

  private static ArrayList addMenuItem(ArrayList menu, int item, HTDActivity activity)
  {
    // Layout: {drawable id, string id, action number}. It stays null for hidden or unknown
    // numbers, and then nothing is added.
    int[] itemList = null;
    switch (item)
    {
    case 0:
      // Home
      itemList = new int[] {R.drawable.ic_home, R.string.mb_Home, 0};
      break;
      
    case 1:
      // Ticketerwerb
      itemList = new int[] {R.drawable.ic_ticketkaufen, R.string.menu_TicketErwerb, 1};
      break;
      
    case 2:
      // Favoriten
      itemList = new int[] {R.drawable.ic_fav_yellow, R.string.menu_Favoriten, 2};
      break;
      
    case 3:
      // Tickets
      itemList = new int[] {R.drawable.ic_ticket_new, R.string.menu_TicketGekaufte, 3};
      break;

    case 4:
      // Kundeninfo
      if (ProfileUtil.getInstance(activity).getCustomerInfo().isEnabled())
      {
        // The string id is 0 because this entry takes its title from the customer info further
        // down.
        itemList = new int[] {R.drawable.ic_info, 0, 4};
      }
      break;

    case 5:
      // Fahrplanauskunft-Klick
    	ConfigReader configReader = new ConfigReader(activity);
    	boolean isIPSI = IpsiCheck.isIpsi(activity);
    	boolean showMenuItem = false;
    	// Bits 1, 2, 4 and 8 each stand for a supported library and each has its own config
    	// switch. Bits 4 and 8 and the final check also require a non-IPSI app. A single passing
    	// condition is enough to show the entry. For example, a value of 2 with dontShowPSA false
    	// shows it. A value of 0 still shows it when dontShowLNP is false and the app is not IPSI.
    	int supportedLibraries = ProfileUtil.getInstance(activity).getSupportedLibraries();
    	if ((supportedLibraries & 1) == 1 && !configReader.getBoolean("dontShowVBA"))
    	{
    		showMenuItem = true;
    	}
    	if ((supportedLibraries & 2) == 2 && !configReader.getBoolean("dontShowPSA"))
    	{
    		showMenuItem = true;
    	}
    	if ((supportedLibraries & 4) == 4)
    	{
    		boolean dontShowman = configReader.getBoolean("dontShowHSM");
    		if (!dontShowman && !isIPSI)
    		{
    			showMenuItem = true;
    		}
    	}
    	if ((supportedLibraries & 8) == 8)
    	{
    		boolean dontShowman = configReader.getBoolean("dontShowStM");
    		if (!dontShowman && !isIPSI)
    		{
    			showMenuItem = true;
    		}
    	}
    	if (!configReader.getBoolean("dontShowLNP") && !isIPSI)
    	{
    		showMenuItem = true;
    	}
    	if (showMenuItem)
    	{
    		itemList = new int[] {R.drawable.ic_auskunft, R.string.menu_Auskunft, 5};
    	} 
	break;

    case 6:
      // Stadtwahlschalter
      itemList = new int[] {R.drawable.ic_region_ext, R.string.menu_Regionswechsel, 6};
      break;

    case 7:
      // Einstellungen
      itemList = new int[] {R.drawable.ic_konto, R.string.menu_Einstellungen, 7};
      break;

    case 8:
      // Informationen
      itemList = new int[] {R.drawable.ic_post, R.string.menu_Informationen, 8};
      break;

    case 9:
      // Hilfe
      itemList = new int[] {R.drawable.ic_info_2, R.string.menu_Hilfe, 9};
      break;
      
    case 10:
      // HandyTicket
      itemList = new int[] {R.drawable.ic_region_ext, R.string.menu_HTD, 10};
      break;

    case 11:
      // Linienplaene
      itemList = new int[] {R.drawable.ic_plan, R.string.menu_Linienplaene, 11};
      break;
      
    case 12:
      // Facebook
      itemList = new int[] {R.drawable.ic_facebook, R.string.menu_Facebook, 12};
      break;

    case 13:
      // Twitter
      itemList = new int[] {R.drawable.ic_twitter, R.string.menu_Twitter, 13};
      break;

    // Same icon and title as 0, but with action 14.
    case 14:
     // Home
     itemList = new int[] {R.drawable.ic_home, R.string.mb_Home, 14};
     break;

    case 15:
      // Button Zurueck
      itemList = new int[] {R.drawable.icm_finish, R.string.mb_Zurueck, 15};
      break;
      
      case 16:
    	  //nextbike
          itemList = new int[] {R.drawable.icm_nextbike_register, R.string.menu_nextbike_title, 16};
    	  break;
    	  
      case 17:
    	  //Service
          itemList = new int[] {R.drawable.ic_info, R.string.menu_service_title, 17};
    	  break;
    case 18:
        
      // The server switch is offered only against a development or test server.
      if (AppHelper.isDevServer() || AppHelper.isTestServer())
      {
          // Server
          itemList = new int[] {R.drawable.ic_menu_edit, R.string.menu_server_change, 18};
      }
      break;
      // Numbers that are not known are logged and skipped. Hidden entries 4, 5 and 18 are skipped
      // without a log message.
      default:
      Log.e(logTag, "Funktion nicht verfügbar: " + item);
    }
    if (itemList != null)
    {
      // icon and action are stored as boxed Integers and title as a String.
      HashMap itemMap = new HashMap();
      itemMap.put("icon", itemList[0]);
      // Only the customer info entry (4) takes its title from the customer info.
      if (itemList[2] == 4)
      {
        itemMap.put("title", ProfileUtil.getInstance(activity).getCustomerInfo().getTitle());
      }
      else
      {
        // Resolves the string resource to display text in the activity's locale.
        itemMap.put("title", activity.getText(itemList[1]).toString());
      }
      itemMap.put("action", itemList[2]);
      menu.add(itemMap);
    }
    return menu;
  }
}
