/*
 * Binds ticket metadata items to row views. Row creation and binding are delegated to
 * TicketListHelper, and the row holder is cached in each view's tag. Every row reports itself
 * enabled, so all items stay clickable.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.List;

public class TicketMetaAdapter extends ArrayAdapter<BaseTicketMeta> {

    private static final String TAG = TicketMetaAdapter.class.getSimpleName();

    /**
     * The hosting BaseFragment, passed to TicketListHelper.bindTicket for each row.
     */
    private BaseFragment activity;

    private int layoutResId;

    public TicketMetaAdapter(BaseFragment activity, int layoutResId, List<BaseTicketMeta> ticketMetas) {
        super(activity.getContext(), layoutResId, ticketMetas);
        this.activity = activity;
        this.layoutResId = layoutResId;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BaseTicketMeta ticketMeta = getItem(position);

        TicketRowHolder holder = null;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            holder = TicketListHelper.createRowHolder(view);
            view.setTag(holder);
        } else {
            // A recycled view is taken to carry the TicketRowHolder stored on it at inflation.
            holder = (TicketRowHolder) view.getTag();
        }

        // A null item or holder leaves the row unbound, so it shows whatever the view held before.
        if (ticketMeta != null && holder != null) {
            TicketListHelper.bindTicket(activity, holder, ticketMeta);
        }

        return view;
    }
}
