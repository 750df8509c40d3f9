/*
 * Base for the tabbed ticket lists. It stores the tab id in the fragment arguments and restores it
 * in onCreate. It inflates the shared list layout with an empty-state text and a footer showing
 * the last ticket sync time. Each instance registers with the parent TicketListFragment2 as a
 * refresh listener on create and unregisters on destroy, so it must be hosted inside that parent.
 * Subclasses supply the empty message, the next refresh time and the reload action.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.common.AppSyncHelper;
import de.rentero.mobile.android.R;

import java.util.Calendar;

public abstract class TicketListFragment extends Fragment {

    private static final String TAG = TicketListFragment.class.getSimpleName();

    /**
     * Bundle key for the tab's page number, built from the ValidTicketListFragment class name.
     */
    private static final String ARG_PAGE = ValidTicketListFragment.class.getName() + ".PAGE";

    private ListView listView;
    private TextView footerView;
    /**
     * Applied to the footer on every view creation; nothing in this class changes it.
     */
    private int footerVisibility = View.VISIBLE;

    private TicketListTabId tab;

    public TicketListFragment() {
    }

    public TicketListFragment(TicketListTabId valueTabId) {
        super();
        Bundle args = new Bundle();
        // A null tab id falls back to VALID, so the arguments always carry a page number.
        if (valueTabId != null) {
            args.putInt(ARG_PAGE, valueTabId.toInt());
        } else {
            args.putInt(ARG_PAGE, TicketListTabId.VALID.toInt());
        }
        this.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default kept when no arguments were set, for example when the no-argument constructor
        // was used.
        tab = TicketListTabId.VALID;

        if (getArguments() != null) {
            int tabInt = getArguments().getInt(ARG_PAGE, TicketListTabId.VALID.toInt());
            tab = TicketListTabId.fromInt(tabInt);
            // An unknown page number, such as 5, makes fromInt return null and fails here with the
            // number in the message.
            if (tab == null) {
                throw new IllegalArgumentException("tabInt == " + tabInt);
            }
        }

        // Requires the parent fragment to be a TicketListFragment2 that collects refresh
        // listeners.
        TicketListFragment2 frag = (TicketListFragment2) getParentFragment();
        frag.addRefreshListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ticketlist, container, false);

        ListView listView = (ListView) root.findViewById(R.id.rentero_ticketlist_listview);

        footerView = (TextView) root.findViewById(R.id.rentero_listview_footer);
        footerView.setVisibility(footerVisibility);


        this.listView = listView;

        TextView emptyView = (TextView) root.findViewById(R.id.rentero_ticketlist_empty);
        // The ListView shows this view on its own whenever its adapter has no items.
        listView.setEmptyView(emptyView);

        // Called while the base view is built, before the subclass's onCreateView code runs, so
        // the message must not depend on that code.
        CharSequence message = getEmptyMessage();
        emptyView.setText(message);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the sync time each time the fragment starts.
        updateFooter();
    }

    @Override
    public void onDestroyView() {
        // With footerView null, updateFooter does nothing until a new view exists.
        footerView = null;
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        TicketListFragment2 frag = (TicketListFragment2) getParentFragment();
        frag.removeRefreshListener(this);

        super.onDestroy();
    }

    public final TicketListTabId getTab() {
        return this.tab;
    }

    public final ListView getListView() {
        return this.listView;
    }

    /**
     * Return the timestamp for the point in time when the tab should be refreshed.
     * Usually this is when the displayed ticket shall expire.
     *
     * @return the timestamp for refresh in milliseconds.
     */
    public abstract long getNextRefreshTime();

    protected final void updateFooter() {
        if (this.footerView != null) {
            String message;

            long lastSync = AppSyncHelper.getLastTicketSync(getActivity().getApplicationContext());
            // A stored value of 0 or less is treated as never synced.
            if (lastSync > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastSync);
                // The same calendar is passed once per conversion: two-digit day and month,
                // four-digit year, then 24-hour hours:minutes.
                String dateTime = String.format("%td.%tm.%tY %tR", calendar, calendar, calendar, calendar);
                message = getActivity().getString(R.string.last_updated_at) + " " + dateTime;
            } else {
                message = getActivity().getString(R.string.never_updated);
            }

            this.footerView.setText(message);
        }

    }

    /**
     * Return the message which is displayed if there are no visible ticket in this ticket list.
     *
     * @return the message to display, if there are no tickets in this list.
     */
    protected abstract CharSequence getEmptyMessage();

    /**
     * Trigger reloading the ticket list.
     */
    public abstract void reloadTickets();

}
