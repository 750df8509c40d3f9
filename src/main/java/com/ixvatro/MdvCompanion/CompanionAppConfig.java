/*
 * Extends AppConfig with customizers, feature switches, request parameters and notification
 * endpoints read by the companion UI, and changes several inherited defaults in its constructor.
 * init stores the instance through AppConfig.init, and getInstance casts the shared instance back.
 * So getInstance works only after init received a CompanionAppConfig or a subclass; otherwise the
 * cast throws ClassCastException. Subclasses may call initOsmDroidMapSettings to switch to
 * osmdroid tiles, and may override the taxi option pair, which by default reports false and stores
 * nothing.
 */
package com.ixvatro.MdvCompanion;

import android.content.SharedPreferences;

import com.ixvatro.MdvCompanion.adapters.SegmentedDepartureAdapterCustomizer;
import com.ixvatro.MdvCompanion.poi.CompanionPoiFilter;
import com.ixvatro.MdvCompanion.statistics.CompanionStatisticsHelper;
import com.ixvatro.MdvCompanion.ui.PoiCustomizer;
import com.ixvatro.common.map.MdvMap;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.DisruptionLine;

import java.util.Comparator;
import java.util.List;

public class CompanionAppConfig extends AppConfig
{

    /**
     * This null initialiser is replaced in the constructor, because field initialisers run before
     * the constructor body.
     */
    public ColorCustomizer Color_Customizer = null;

    // permission framework
    public MdvPermission[] Additional_Permissions = null;

    // departure
    public SegmentedDepartureAdapterCustomizer SegmentedDepartureAdapter_Customizer = null;

    public boolean Companion_Progress_Use_Mot_Color = false;

    // disruptions
    public Comparator<DisruptionLine> Custom_Disruption_Line_Comparator = null;

    // sidebar
    public boolean Sidebar_TilesViewOpened_OnFirstStart = true;

    // lines fragment
    public LinesFragmentOdvDialogCustomizer LinesFragment_Odv_Dialog_Customizer = null;
    public List<Integer> LinesFragment_LineStopSequence_LineMots_To_Show_Available_Mots = null;

    // splash screen
    public String SplashScreen_URL = null;

    // disruptions fragment
    public boolean Disruptions_Fragment_ShowProviderChoice = false;
    public boolean Disruptions_Fragment_ShowTrainNotes = false;

    // statistics
    public CompanionStatisticsHelper StatisticsHelper = null;

    // veloc
    public VelocBottomSheetCustomizer Veloc_BottomSheetCustomizer = null;

    // booking on demand
    public String BookingOnDemand_Profile_BaseUrl = null;

    // line request
    public String ROPRequest_LineReqType_Parameter = "DEFAULT";
    public String ROPRequest_Notification_Line_Search_AdditonalParameters = "mergeDir=1";

    // tabs control
    public String Tabs_Default_State = "open";

    // push notifications
    public boolean Custom_PushNotification_Enabled = false;
    public String CompanionNotification_Profile_BaseUrl = null;
    public String CompanionNotification_Profile_Channel = null;
    public String CompanionNotification_FCM_Sender_Id = null;

    // poi
    public CompanionPoiFilter Companion_Poi_Filter = null;

    public boolean HERMES_ShowMap = true;

    public PoiCustomizer POI_Customizer = null;

    /**
     * Switches inherited defaults: platforms shown for departures and trip events, a bottom-sheet
     * map, no delay on the vehicle location layer, and walks shown between stops and for via
     * points.
     */
    public CompanionAppConfig()
    {
        // tickets
        this.Ticketing_Customizer = new CompanionTicketCustomizer();

        // departures
        this.Departures_ShowPlatform = true;

        // map
        this.Map_UseBottomSheet = true;

        // trip
        this.TripEvents_ShowPlatform = true;

        // colors
        this.Color_Customizer = new ColorCustomizer();

        this.Map_VehicleLocationLayer_ShowDelay = false;
        this.TripEvents_Always_Show_Innerwalk_Between_Stops = true;
        this.TripOverview_Show_Walks_ForVia = true;
    }

    public static void init(CompanionAppConfig config)
    {
        AppConfig.init(config);
    }

    public static CompanionAppConfig getInstance()
    {
        return (CompanionAppConfig)AppConfig.getInstance();
    }

    // min and max zoom levels are shifted by the osmdroid offset
    protected void initOsmDroidMapSettings(int osmDroidOffset, int min, int max, String folderName)
    {
        // Min and max are stored with the offset already added, and the offset is stored too. E.g.
        // offset 2, min 8 and max 17 give tile zooms 10 to 19.
        this.Map_UseOsmDroidMap = true;

        this.Map_OsmDroid_TileZoom_Offset = osmDroidOffset;
        this.Map_OsmDroid_TileZoom_Min = min + osmDroidOffset;
        this.Map_OsmDroid_TileZoom_Max = max + osmDroidOffset;
        this.Map_OsmDroid_TileFolder_Name = folderName;
        this.MdvMapType = MdvMap.TYPE_OSMDROID;
    }

    public boolean checkCustomTaxiMOTOption(SharedPreferences p_Preferences)
    {
        // By default this reports the custom taxi option as off and ignores the preferences;
        // subclasses may override it together with setCustomTaxiMOTOption, which by default writes
        // nothing.
        return false;
    }

    public void setCustomTaxiMOTOption(SharedPreferences.Editor p_Editor, boolean p_NewValue)
    {

    }
}
