package com.ixvatro.common.util;

import android.content.Context;

import com.ixvatro.efa.ui.views.ticket.TicketingCustomizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The app's settings. A client registers its subclass once with init; every reader goes through
 * getInstance.
 */
public class AppConfig
{
    private static AppConfig instance;

    // map
    public String[] Map_NetworkPlans = null;
    public boolean Map_UseBottomSheet = false;
    public boolean Map_VehicleLocationLayer_ShowDelay = true;
    public boolean Map_UseOsmDroidMap = false;
    public int Map_OsmDroid_TileZoom_Offset = 0;
    public int Map_OsmDroid_TileZoom_Min = 0;
    public int Map_OsmDroid_TileZoom_Max = 0;
    public String Map_OsmDroid_TileFolder_Name = null;
    public int MdvMapType = 0;
    /** Where the map opens until the device's position is known (longitude, latitude). */
    public double Map_Center_X = 0;
    public double Map_Center_Y = 0;

    // departures and trips
    public boolean Departures_ShowPlatform = false;
    public boolean TripEvents_ShowPlatform = false;
    public boolean TripEvents_Always_Show_Innerwalk_Between_Stops = false;
    public boolean TripOverview_Show_Walks_ForVia = false;

    // tickets
    public TicketingCustomizer Ticketing_Customizer = new TicketingCustomizer();
    public String[] Ticket_List = null;
    public String[] Ticket_List_For_Via = null;
    public boolean Ticket_List_HideUnits = false;
    public boolean Ticket_List_Show_Zones = false;
    public String Ticket_CurrencyCode = null;

    // Mentz ticketing
    public String MentzTicketing_BaseUrl = null;
    public String MentzTicketing_AGBUrl = null;
    public TimeZone MentzTicketing_SystemTimeZone = TimeZone.getDefault();
    public List<String> MentzTicketing_TicketHolderSelection = new ArrayList<>();
    public List<String> MentzTicketing_WebViewWhitelistForExternalLinks = new ArrayList<>();

    // services
    public String GoogleAnalytics_UA = null;
    public String FCM_SenderId = null;
    /** The journey planners by key; ProfileManager.getActiveEfaKey names the one in use. */
    public Map<String, EfaConfig> EfaConfigs = new LinkedHashMap<>();

    public static void init(AppConfig config)
    {
        instance = config;
    }

    public static AppConfig getInstance()
    {
        return instance;
    }

    /**
     * Reads the settings the app keeps in its resources (the servers' addresses); the activities
     * call it on the registered config once they have a context.
     */
    public void readSettings(Context context)
    {
    }

    /** One journey planner (EFA) and the servers that belong to it. */
    public static class EfaConfig
    {
        public String EFA_BaseUrl;
        public String MDVPushNotification_BaseUrl;

        public EfaConfig(String efaBaseUrl, String pushNotificationBaseUrl)
        {
            this.EFA_BaseUrl = efaBaseUrl;
            this.MDVPushNotification_BaseUrl = pushNotificationBaseUrl;
        }
    }
}
