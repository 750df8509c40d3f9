/*
 * The AVV client's configuration for the companion layer. The constructor sets the fixed values:
 * ticket customizer, time zone, currency, network plan images, map centre, POI kinds, push switch
 * and ticket list. readSettings later fills the server addresses from string resources, because
 * that needs a Context.
 */
package com.ixvatro.AVVCompanion;

import android.content.Context;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.poi.CompanionPoiFilter;
import com.ixvatro.MdvCompanion.poi.CompanionPoiItem;

import java.util.TimeZone;

/** The AVV's settings; the servers' addresses come from the string resources. */
public class AVVAppConfig extends CompanionAppConfig
{
    /**
     * Values that need no Context; readSettings must still run before any server address is used.
     */
    public AVVAppConfig()
    {
        this.Ticketing_Customizer = new AVVTicketingCustomizer();
        this.MentzTicketing_SystemTimeZone = TimeZone.getTimeZone("Europe/Berlin");
        this.Ticket_CurrencyCode = "EUR";
        this.Map_NetworkPlans = new String[] {"networkplans/Stadtnetz.png", "networkplans/Regionalnetz.png"};
        // X is the longitude and Y the latitude: AbstractRouteFragment passes them to
        // MdvMap.setCenter, whose arguments it fills elsewhere with a location's longitude, then
        // latitude.
        this.Map_Center_X = 10.8978;
        this.Map_Center_Y = 48.3705;
        // Both kinds, park and ride and ticket shops, start enabled; AbstractRouteFragment shows
        // its POI button and POI sheets only because this filter is non-null.
        this.Companion_Poi_Filter = new CompanionPoiFilter(false);
        this.Companion_Poi_Filter.add(CompanionPoiItem.CreatePoiFilterWithDrawClass("parkandride", -1, R.string.poi_park_and_ride, true));
        this.Companion_Poi_Filter.add(CompanionPoiItem.CreatePoiFilterWithDrawClass("ticketshop", -1, R.string.poi_ticket_shop, true));
        // Makes Companion4Activity.onCreate reset the push manager and check the device with the
        // push server.
        this.Custom_PushNotification_Enabled = true;
        this.Ticket_List = new String[] {"<Ticket.Group.Adult>", "SINGLE_TICKET", "DAY_TICKET", "<Ticket.Group.Child>", "SINGLE_TICKET.Child"};
    }

    /**
     * Each address is read from the string resources of the given context.
     */
    @Override
    public void readSettings(Context context)
    {
        // The journey planner and push server addresses are stored together under the key "avv".
        this.EfaConfigs.put("avv", new EfaConfig(context.getString(R.string.avv_efa_url), context.getString(R.string.avv_push_url)));
        // A non-null value makes Companion4Activity.initAdditionalSidebarItems add the
        // MentzTicketing page.
        this.MentzTicketing_BaseUrl = context.getString(R.string.avv_mentz_url);
        this.MentzTicketing_AGBUrl = context.getString(R.string.avv_mentz_agb_url);
        // A non-null value adds the booking-on-demand page to the sidebar the same way.
        this.BookingOnDemand_Profile_BaseUrl = context.getString(R.string.avv_booking_url);
        this.FCM_SenderId = context.getString(R.string.avv_fcm_sender_id);
    }
}
