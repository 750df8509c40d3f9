/*
 * Shows one ticket as a horizontal row of three text views: name, units and price. The constructor
 * builds the row once, and setTicket fills it. setExpandPrice and setPurchaseOnClickListener only
 * store values that setTicket reads, so they must be called before setTicket to take effect.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;

import java.util.Currency;
import java.util.Locale;

/**
 * One ticket of a trip in a row: its name, its units (unless hidden) and its price, with the
 * currency when the price is expanded. A ticket that can be bought (it has a ticket extension)
 * answers a tap with the purchase listener.
 */
public class TicketView extends LinearLayout
{
    private final boolean hideUnits;
    private final TextView name;
    private final TextView units;
    private final TextView price;
    private boolean expandPrice;
    private OnClickListener purchaseOnClickListener;
    private Ticket ticket;

    public TicketView(Context context, int styleResId, boolean hideUnits)
    {
        // The style resource is passed as the default style, with no attribute set, so it styles
        // the row itself.
        super(context, null, 0, styleResId);
        this.hideUnits = hideUnits;
        setOrientation(HORIZONTAL);
        name = addText(1);
        units = addText(0);
        price = addText(0);
    }

    private TextView addText(float weight)
    {
        TextView text = new TextView(getContext());
        text.setPadding(0, 0, 16, 0);
        // A positive weight gets width 0, so the name takes whatever space the units and price
        // leave after wrapping their content.
        addView(text, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
        return text;
    }

    public void setExpandPrice(boolean expandPrice)
    {
        this.expandPrice = expandPrice;
    }

    public void setPurchaseOnClickListener(OnClickListener purchaseOnClickListener)
    {
        this.purchaseOnClickListener = purchaseOnClickListener;
    }

    public Ticket getTicket()
    {
        return ticket;
    }

    public void setTicket(Ticket ticket)
    {
        this.ticket = ticket;
        name.setText(ticket.getName());
        // Units are shown only when the view is not built to hide them and the ticket has units.
        boolean showUnits = !hideUnits && ticket.getUnits() != null;
        units.setVisibility(showUnits ? View.VISIBLE : View.GONE);
        units.setText(showUnits ? I18n.get("Ticket.Units") + " " + ticket.getUnits() : "");
        String code = AppConfig.getInstance().Ticket_CurrencyCode;
        // The German locale gives a decimal comma, so a fare of 2.5 becomes "2,50".
        String amount = String.format(Locale.GERMANY, "%.2f", ticket.getFare());
        // A fare of zero or less hides the price.
        price.setVisibility(ticket.getFare() > 0 ? View.VISIBLE : View.GONE);
        // The currency symbol is added only when the price is expanded and a code is configured.
        // The code must be an ISO 4217 code, or Currency.getInstance throws.
        price.setText(expandPrice && code != null ? amount + " " + Currency.getInstance(code).getSymbol(Locale.GERMANY) : amount);
        setOnClickListener(ticket.getTicketExtension() != null ? purchaseOnClickListener : null);
        // This runs after setOnClickListener, so a reused view that now shows a ticket without an
        // extension ends up not clickable.
        setClickable(ticket.getTicketExtension() != null);
    }
}
