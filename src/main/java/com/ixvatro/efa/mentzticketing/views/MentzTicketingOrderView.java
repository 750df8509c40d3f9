/*
 * Displays one purchased ticket as a bold name with the end of its validity below it. setOrder
 * keeps the ticket so a click handler can get it back through getOrder. It also rewrites
 * validUntil from the ticketing system's format to day.month.year hours:minutes.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** An order in the order list: the ticket's name and the end of its validity. */
public class MentzTicketingOrderView extends LinearLayout
{
    private final TextView name;
    private final TextView validUntil;
    private MentzTicketingPurchasedTicket order;

    public MentzTicketingOrderView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        setPadding(24, 16, 24, 16);
        name = new TextView(context);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        addView(name);
        validUntil = new TextView(context);
        addView(validUntil);
    }

    public MentzTicketingPurchasedTicket getOrder()
    {
        return order;
    }

    public void setOrder(MentzTicketingPurchasedTicket order)
    {
        this.order = order;
        name.setText(order.getTicketName());
        String until = order.getOption("validUntil");
        try
        {
            // The formatter uses the ticketing system's time zone, so the time reads the same
            // whatever zone the device is set to.
            SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
            shown.setTimeZone(AppConfig.getInstance().MentzTicketing_SystemTimeZone);
            // If validUntil is missing or cannot be parsed, until keeps the raw text or null.
            until = shown.format(MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(until));
        }
        catch (ParseException | NullPointerException ex)
        {
            // shown as the server wrote it
        }
        // String.valueOf turns a missing option into the text "null" instead of throwing.
        validUntil.setText(getContext().getString(R.string.mentzticketing_validUntil).replace("{$}", String.valueOf(until)));
    }
}
