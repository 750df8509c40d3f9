/*
 * Holds the views of one ticket list row, filled once by TicketListHelper.createRowHolder and then
 * written by bindTicket on each rebind.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TicketRowHolder {
    public TextView nameView;
    public TextView validityView;
    public ViewGroup statusIconArea;
    public TextView numberView;
    public TextView descView;
    public TextView statusView;
    public ViewGroup statusBackground;
    public View arrowView;
    public View progressBar;
    public View imageButton;
}
