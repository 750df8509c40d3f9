/*
 * Shows the fares for the trip stored globally under "SelectedTrip" as a list of TicketViews, and
 * opens a product page when a ticket is tapped. When a ticketing base URL is configured, onResume
 * registers this fragment as a listener, shows the progress bar and requests the product list.
 * onProductListLoaded then syncs the trip's tickets and rebuilds the list on the UI thread.
 * Without a base URL, onResume rebuilds the list at once from the global "Tickets" value. The
 * listener is added in onResume and removed in onPause, and the manager is destroyed in onDestroy.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.mentzticketing.IMentzTicketingListener;
import com.ixvatro.efa.mentzticketing.MentzTicketExtension;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.ui.views.ticket.TicketView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MentzTicketListFragment extends MdvFragment implements IMentzTicketingListener
{
    private static final String STATE_TICKET_LIST = "Tickets.List";

    private final static String LOG_TAG = "MentzTicketListFragment";

    /**
     * header is cleared and hidden on every rebuild; content receives every header, zone line and
     * TicketView that updateTickets creates.
     */
    private LinearLayout header;
    private LinearLayout content;

    private View rootView;

    /**
     * Stays null when no ticketing base URL is configured, so every use is guarded by a null
     * check.
     */
    private MentzTicketingManager ticketingManager;

    /**
     * Both views are optional: they are looked up by resource name in initLayout and stay null
     * when the layout lacks them.
     */
    private TextView disclaimerMessage;
    private ProgressBar progressBar;

    public MentzTicketListFragment()
    {
        super();
        // Both constructors set the same section tag, so the fragment is identified the same way
        // however it is created.
        sectionTag = "plainTicketList";
    }

    public MentzTicketListFragment(MdvFragment.AppFragmentController appFragmentController)
    {
        super(appFragmentController);
        sectionTag = "plainTicketList";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Before Lollipop the security provider is updated through Play Services; a repairable
        // failure posts a notification, an unavailable service only prints the trace, and creation
        // continues in both cases.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                ProviderInstaller.installIfNeeded(getContext());
            } catch (GooglePlayServicesRepairableException e)
            {
                GooglePlayServicesUtil.showErrorNotification(e.getConnectionStatusCode(),
                        getContext());
            } catch (GooglePlayServicesNotAvailableException e)
            {
                e.printStackTrace();
            }
        }
        // Creating the manager here decides which path onResume takes: network loading when
        // present, direct rendering from global data when null.
        if(AppConfig.getInstance().MentzTicketing_BaseUrl != null)
        {
            ticketingManager = new MentzTicketingManager(getActivity());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_ticket_list_plain, null);
        // initLayout reads views from rootView, so rootView must be assigned before this call.
        initLayout();
        return rootView;
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();

        //set page title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.plain_ticket_list_fragment_title);

        this.header = (LinearLayout) rootView.findViewById(R.id.ticket_lsit_header);
        this.content = (LinearLayout) rootView.findViewById(R.id.ticket_list_content);

        rootView.findViewById(R.id.line_disruption_list_root);


        String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
        // Analytics starts only for a non-empty tracking id; onDestroy stops it unconditionally.
        if (analyticsUA != null && analyticsUA.length() > 0)
        {
            StateManager.getInstance().startGoogleAnalytics(analyticsUA, getActivity());
        }

        //set up extra elements
        int resID = getResources().getIdentifier("ticket_list_disclaimer", "id", getActivity().getPackageName());
        // getIdentifier returns 0 when the id does not exist in this package, so the field is set
        // only when the layout defines that view.
        if (resID > 0)
        {
            disclaimerMessage = (TextView) rootView.findViewById(resID);
        }

        resID = getResources().getIdentifier("progress_bar", "id", getActivity().getPackageName());
        if (resID > 0)
        {
            progressBar = (ProgressBar) rootView.findViewById(resID);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // stop Google Analytics
        StateManager.getInstance().stopGoogleAnalytics();

        if(ticketingManager != null)
            ticketingManager.destroy();

    }

    @Override
    public void onPause() {
        super.onPause();

        if(ticketingManager != null)
        {
            // Removing the listener on pause pairs with the add in onResume, so a paused fragment
            // gets no ticketing callbacks and resuming does not register it twice.
            ticketingManager.removeMentzTicketingListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(ticketingManager != null)
        {
            ticketingManager.addMentzTicketingListener(this);
        }

        StateManager stateManager = StateManager.getInstance();
        stateManager.changeToState("Trip.Tickets");

        if(ticketingManager != null)
        {
           if(progressBar != null)
           {
               progressBar.setVisibility(View.VISIBLE);
           }
            // The result arrives through onProductListLoaded, which hides the progress bar and
            // calls updateTickets; the other callbacks here do not hide it.
            ticketingManager.loadProductList(false);
        }
        else
        {
            updateTickets();
        }

    }

    /**
     * Reacts only to clicks on TicketViews: the ticket's extension is cast to
     * MentzTicketExtension, its product data is passed under "ProductData", and a SHOW_LOWER_PAGE
     * command pushes the product fragment onto the back stack.
     */
    private View.OnClickListener purchaseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v instanceof TicketView)
            {
                TicketView tv = (TicketView)v;
                Ticket ticket = tv.getTicket();
                MDVLogger.d(LOG_TAG, "Ticket clicked: " + ticket.toString());

                MentzTicketingProductFragment productFragment = new MentzTicketingProductFragment(getAppFragmentController());
                Bundle bundle = new Bundle();
                bundle.putSerializable("ProductData", ((MentzTicketExtension)ticket.getTicketExtension()).getProductData());
                productFragment.setArguments(bundle);

                Command cmd = new Command("SHOW_LOWER_PAGE");
                cmd.setParameter("PARAMETER_PAGE", productFragment);
                cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                getAppFragmentController().onCommandTriggered(MentzTicketListFragment.this, cmd);
            }
        }
    };

    /**
     * The global "SelectedTrip" must hold a Trip, because it is dereferenced without a null check;
     * "Tickets" may be null or empty, which leads to the placeholder branch.
     */
    @SuppressWarnings("unchecked")
    protected void updateTickets()
    {
        //get data about the trip
        this.header.removeAllViews();
        Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

        this.header.setVisibility(View.GONE);

        this.content.removeAllViews();
        ArrayList<Ticket> tickets = (ArrayList<Ticket>) GlobalDataManager.getInstance().getGlobalValue("Tickets");

        String[] ticketList = null;
        // The via list is used only when the trip has at least one via index and
        // Ticket_List_For_Via is set; otherwise Ticket_List is used, and when that is null too,
        // every ticket is shown in received order.
        if    ((trip.getViaIndices() != null)
            && (trip.getViaIndices().size() > 0)
            && AppConfig.getInstance().Ticket_List_For_Via != null)
        {
            ticketList = AppConfig.getInstance().Ticket_List_For_Via;
        }
        else
        {
            ticketList = AppConfig.getInstance().Ticket_List;
        }

        // creating TicketViews
        boolean hasTaxi = false;
        if (tickets != null && tickets.size() > 0)
        {
            if (ticketList != null)
            {
                for (int i = 0; i < ticketList.length; i++)
                {
                    // basically it's sufficient just to check for equality of ticketList[i] and ticket.getKey()
                    // but in order to easily customize ticket list, some magic with string headers can be included here
                    if (ticketList[i].startsWith("<"))
                    {
                        String group = ticketList[i].substring(1, ticketList[i].length() - 1);
                        String translated = I18n.get(group);

                        // create header
                        TextView tv = new TextView(getActivity());
                        tv.setTextColor(Color.BLACK);
                        tv.setPadding(10, 10, 10, 10);
                        tv.setBackgroundResource(R.drawable.emphasized_bar_background);
                        tv.setText(translated);
                        content.addView(tv); // adding to LinearLayout

                        // Only the Ticket.Zones header is followed by the trip's zones,
                        // comma-joined; zones A and B give "A, B", and an empty zone list gives an
                        // empty line.
                        if (ticketList[i].equals("<Ticket.Zones>"))
                        {
                            // list of zones
                            String zoneStr = "";
                            for (int j = 0; j < trip.getTariffZones().size(); j++)
                            {
                                if (j > 0)
                                {
                                    zoneStr += ", ";
                                }
                                zoneStr += trip.getTariffZones().get(j);
                            }

                            TextView zones = new TextView(getActivity());
                            zones.setPadding(10, 10, 10, 10);
                            zones.setText(zoneStr);
                            content.addView(zones); // adding to LinearLayout
                        }



                    }
                    else
                    {
                        // A ticket appears only when its key exactly equals this list entry and
                        // its fare is not negative, so tickets missing from the list are never
                        // shown, and a key listed twice appears twice.
                        for(Ticket ticket : tickets)
                        {
                            // hasTaxi is set only while scanning non-header entries, so a list
                            // that contains nothing but headers never shows the disclaimer.
                            if(ticket.getKey().contains(".Taxi"))
                            {
                                hasTaxi = true;
                            }

                            if(ticket.getKey().equals(ticketList[i]) && ticket.getFare() >= 0)
                            {
                                TicketView ticketView = new TicketView(getActivity(), R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
                                ticketView.setExpandPrice(true);
                                ticketView.setPurchaseOnClickListener(purchaseOnClickListener);
                                ticketView.setTicket(ticket);
                                content.addView(ticketView); // adding to LinearLayout
                            }
                        }
                    }
                }
            }
            else
            {
                for (Ticket ticket : tickets)
                {
                    if(ticket.getKey().contains(".Taxi"))
                    {
                        hasTaxi = true;
                    }

                    // Without a configured order, the only filter is the fare: a negative fare
                    // hides the ticket.
                    if(ticket.getFare() >= 0)
                    {
                        TicketView ticketView = new TicketView(getContext(), R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
                        ticketView.setExpandPrice(true);
                        ticketView.setPurchaseOnClickListener(purchaseOnClickListener);
                        ticketView.setTicket(ticket);
                        content.addView(ticketView); // adding to LinearLayout
                    }
                }
            }

            // The zone block is added after all tickets and only when some tickets exist; every
            // zone is appended with ", " and the final two characters are cut, so A and B give "A,
            // B".
            if (AppConfig.getInstance().Ticket_List_Show_Zones)
            {
                LinearLayout zoneLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.plain_ticket_zone_layout, content, false);
                TextView zoneTitle = (TextView)zoneLayout.findViewById(R.id.zone_title);
                zoneTitle.setText(getContext().getResources().getString(R.string.passed_through_zone));
                TextView zoneText = (TextView)zoneLayout.findViewById(R.id.zone_text);
                StringBuilder zoneBuilder = new StringBuilder();
                Iterator<String> iterator = trip.getTariffZones().iterator();
                while (iterator.hasNext())
                {
                    // building up the zone list string
                    zoneBuilder.append(iterator.next());
                    zoneBuilder.append(",");
                    zoneBuilder.append(" ");
                }
                // remove trailing ", "
                zoneBuilder.setLength(Math.max(zoneBuilder.length() - 2, 0));
                zoneText.setText(zoneBuilder.toString());
                content.addView(zoneLayout);
            }
        }
        else
        {
            // create an empty Ticket
            Ticket t = new Ticket();
            t.setName(I18n.get("NoTicketInformation"));
            t.setFare(0);
            TicketView tv = new TicketView(getContext(), R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
            tv.setExpandPrice(true);
            tv.setPurchaseOnClickListener(purchaseOnClickListener);
            tv.setTicket(t);
            content.addView(tv);
        }
        // show disclaimer if any taxi is there
        if (disclaimerMessage != null)
        {
            if (hasTaxi)
            {
                disclaimerMessage.setText(R.string.taxi_ticket_disclaimer_message);
                disclaimerMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up button, acts as back navigation; returning false
        // leaves the event unconsumed.
        getActivity().onBackPressed();

        return false;
    }

    /**
     * The sign-in, sign-out, order, credit, error and purchase callbacks are empty because this
     * screen only needs the product list event.
     */
    @Override
    public void onSignIn(String customerNumber) {

    }

    @Override
    public void onSignOut() {

    }

    @Override
    public void onProductListLoaded(Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> products) {
        // The trip's tickets are synced before the UI update is posted, so updateTickets reads the
        // data after the sync call has returned.
        ticketingManager.syncTripTickets((Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip"));

        // View changes are posted with runOnUiThread, so they run on the main thread whichever
        // thread delivered this callback.
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                if(progressBar != null)
                {
                    progressBar.setVisibility(View.GONE);
                }

                updateTickets();
            }
        });
    }

    @Override
    public void onOrderListLoaded(List<MentzTicketingPurchasedTicket> orders) {

    }

    @Override
    public void onCreditCharged() {

    }

    @Override
    public void onTicketingError(MentzTicketingError error) {

    }

    @Override
    public void onPurchaseCompleted() {

    }
}
