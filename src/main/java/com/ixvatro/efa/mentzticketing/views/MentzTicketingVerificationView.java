/*
 * Shows the day name and date by the server-based clock, in German and in the ticketing system's
 * time zone. The text is set each time the view is attached to a window and stays unchanged while
 * it remains attached, even across midnight.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Today's date by the server's clock, for the inspector to check at a glance. */
public class MentzTicketingVerificationView extends TextView
{
    public MentzTicketingVerificationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        SimpleDateFormat day = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMANY);
        day.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
        setText(day.format(new Date(MentzTicketingManager.nowTimeStamp())));
    }
}
