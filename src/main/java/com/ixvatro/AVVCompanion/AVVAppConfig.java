package com.ixvatro.AVVCompanion;

import android.content.Context;

import com.ixvatro.MdvCompanion.CompanionAppConfig;

import java.util.TimeZone;

/** The AVV's settings; the servers' addresses come from the string resources. */
public class AVVAppConfig extends CompanionAppConfig
{
    public AVVAppConfig()
    {
        this.Ticketing_Customizer = new AVVTicketingCustomizer();
        this.MentzTicketing_SystemTimeZone = TimeZone.getTimeZone("Europe/Berlin");
        this.Ticket_CurrencyCode = "EUR";
    }

    @Override
    public void readSettings(Context context)
    {
        this.EfaConfigs.put("avv", new EfaConfig(context.getString(R.string.avv_efa_url), context.getString(R.string.avv_push_url)));
        this.MentzTicketing_BaseUrl = context.getString(R.string.avv_mentz_url);
        this.MentzTicketing_AGBUrl = context.getString(R.string.avv_mentz_agb_url);
        this.BookingOnDemand_Profile_BaseUrl = context.getString(R.string.avv_booking_url);
    }
}
