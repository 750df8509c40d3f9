/*
 * Lets the user pick an origin and destination (plus an optional via), search trips from the
 * current time, list them and open one trip's legs and fares. onResume takes the places left under
 * the keys Origin, Destination and Via in GlobalDataManager, and starts a search when one of them
 * changed and both ends are set. search builds a TripRequest whose outcome arrives on the
 * request's own thread; it is posted to the main thread, and only the answer of the latest request
 * is used. All drawing goes through showState, which rebuilds the page from the fields, so each
 * handler first changes the fields and then calls showState.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * The trip page: origin and destination (and a via the map sets), each picked with the stop
 * search or taken from the global values Origin, Destination and Via; a search lists the trips
 * from now on, and a picked trip shows its legs and fares and is stored as SelectedTrip with its
 * Tickets; a tap on its fares opens their ticket list (MentzTicketListFragment).
 */
public class TripFragment extends MdvFragment implements IHttpListener, MdvTabActivity.DialogResponseListener
{
    /**
     * Saved as the LastMajorTab preference in onPause.
     */
    public static final String TAB_TAG = "trip_overview_2";

    /**
     * HttpRequest calls its listener on its own thread, so every view change from an answer is
     * posted through this main-looper handler.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Odv origin;
    private Odv destination;
    private Odv via;
    /**
     * The latest search. Answers are matched against it by identity, so results from a replaced
     * request are dropped. It is kept after its answer because showState lists its trips and pick
     * and showTrip read its tickets.
     */
    private TripRequest request;
    /**
     * True from search until the current request answers or fails; while it is true the progress
     * bar shows and no trips are listed.
     */
    private boolean searching;
    /**
     * Null hides the message view.
     */
    private String messageText;
    /**
     * When set, showState draws this trip's legs instead of the result list; back and every new
     * search clear it.
     */
    private Trip shownTrip;
    /**
     * Snapshot taken by showHistory; onItemSelected indexes into it with the chosen command.
     */
    private ArrayList<Connection> lastTrips;

    private TextView originView;
    private TextView destinationView;
    private TextView viaView;
    private ProgressBar progress;
    private TextView message;
    private LinearLayout list;

    public TripFragment()
    {
        this.sectionTag = TAB_TAG;
    }

    public TripFragment(AppFragmentController appFragmentController)
    {
        super(appFragmentController);
        this.sectionTag = TAB_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_trip, container, false);
        initLayout();
        originView = (TextView) rootView.findViewById(R.id.trip_origin);
        destinationView = (TextView) rootView.findViewById(R.id.trip_destination);
        viaView = (TextView) rootView.findViewById(R.id.trip_via);
        progress = (ProgressBar) rootView.findViewById(R.id.trip_progress);
        message = (TextView) rootView.findViewById(R.id.trip_message);
        list = (LinearLayout) rootView.findViewById(R.id.trip_list);
        Button search = (Button) rootView.findViewById(R.id.trip_search);
        Button history = (Button) rootView.findViewById(R.id.trip_history);
        search.setText(I18n.get("Trip.Search"));
        history.setText(I18n.get("Trip.History"));
        originView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showOdvSuggest(OdvSuggestFragment2.OdvSuggestType.ORIGIN);
            }
        });
        destinationView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showOdvSuggest(OdvSuggestFragment2.OdvSuggestType.DESTINATION);
            }
        });
        // A tap on the via line only removes the via and redraws; it does not search again.
        viaView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                via = null;
                showState();
            }
        });
        search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                search();
            }
        });
        history.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showHistory();
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setActionBarTitle(I18n.get("Sidebar.Trips"));
        StateManager.getInstance().changeToState("TripOverview");
        boolean changed = false;
        // Each key found is removed, so a handed-over place is applied only once. The ternaries
        // replace only the field matching the key: with only Destination set, destination changes
        // and origin and via keep their values.
        for (String key : new String[] {"Origin", "Destination", "Via"})
        {
            Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue(key);
            if (odv != null)
            {
                GlobalDataManager.getInstance().removeGlobalValue(key);
                origin = key.equals("Origin") ? odv : origin;
                destination = key.equals("Destination") ? odv : destination;
                via = key.equals("Via") ? odv : via;
                changed = true;
            }
        }
        // Searches only when something new came in and both ends are known; otherwise the page is
        // redrawn from its current fields.
        if (changed && origin != null && destination != null)
        {
            search();
        }
        else
        {
            showState();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ProfileManager.getInstance().setAppPreference("LastMajorTab", this.sectionTag);
    }

    /** Back from a shown trip goes to the list. */
    @Override
    public boolean onBackClick()
    {
        // Returns false while the list is shown, so the press is not consumed here.
        if (shownTrip == null)
        {
            return false;
        }
        shownTrip = null;
        showState();
        return true;
    }

    /**
     * Opens the stop search as a lower page on the back stack; onResume then reads whatever was
     * left under Origin or Destination.
     */
    private void showOdvSuggest(OdvSuggestFragment2.OdvSuggestType type)
    {
        Command cmd = new Command(COMMAND_SHOW_LOWER_PAGE);
        cmd.setParameter(PARAMETER_PAGE, new OdvSuggestFragment2(getAppFragmentController(), type));
        cmd.setParameter(PARAMETER_ADD_TO_BACKSTACK, true);
        getAppFragmentController().onCommandTriggered(this, cmd);
    }

    private void showHistory()
    {
        lastTrips = ProfileManager.getInstance().getLastTrips();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> commands = new ArrayList<>();
        for (Connection c : lastTrips)
        {
            labels.add(c.getOrigin().getNameWithoutPlatform() + " → " + c.getDestination().getNameWithoutPlatform());
            // Each command is the entry's index as text ("0", "1", ...), which onItemSelected
            // parses back into lastTrips.
            commands.add(String.valueOf(commands.size()));
        }
        showDialogChoice(I18n.get("Trip.History"), labels, commands, this);
    }

    @Override
    public void onItemSelected(String command)
    {
        // Relies on lastTrips still being the list that showHistory offered.
        Connection c = lastTrips.get(Integer.parseInt(command));
        origin = c.getOrigin();
        destination = c.getDestination();
        // The history holds only origin and destination (updateLastTrip gets no via), so a via is
        // dropped.
        via = null;
        search();
    }

    @Override
    public void onCancel()
    {
    }

    private void search()
    {
        shownTrip = null;
        if (origin == null || destination == null)
        {
            messageText = I18n.get("Trip.ChooseStops");
            showState();
            return;
        }
        // A pair enters the history only once both ends are set.
        ProfileManager.getInstance().updateLastTrip(origin, destination);
        searching = true;
        messageText = null;
        // Trips leave from now. Replacing request here makes any answer still pending from the
        // previous request fail the identity check.
        request = new TripRequest(origin, destination, via, System.currentTimeMillis(), this);
        showState();
        // Started after showState so the progress bar is already visible; the listener can be
        // called at any time after this.
        request.start();
    }

    @Override
    public void onResponseReceived(final HttpRequest answered)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (answered == request)
                {
                    searching = false;
                    // An empty result gets a message; the trips themselves are listed by showState
                    // from request.
                    messageText = request.getTrips().isEmpty() ? I18n.get("Trip.NoTrips") : null;
                    showState();
                }
            }
        });
    }

    @Override
    public void onAborted(final HttpRequest answered)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (answered == request)
                {
                    searching = false;
                    // Cleared so showState lists nothing from the failed search.
                    request = null;
                    messageText = I18n.get("Efa.Unreachable");
                    showState();
                }
            }
        });
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {
    }

    private void showState()
    {
        // Before onCreateView or after the view is gone, the view fields cannot be used; the state
        // stays in the fields and is drawn on the next call, for example from onResume.
        if (getView() == null)
        {
            return;
        }
        originView.setText(I18n.get("Trip.Origin") + ": " + (origin == null ? "" : origin.getNameWithoutPlatform()));
        destinationView.setText(I18n.get("Trip.Destination") + ": " + (destination == null ? "" : destination.getNameWithoutPlatform()));
        viaView.setVisibility(via == null ? View.GONE : View.VISIBLE);
        viaView.setText(via == null ? "" : I18n.get("Trip.Via") + ": " + via.getNameWithoutPlatform());
        progress.setVisibility(searching ? View.VISIBLE : View.GONE);
        message.setVisibility(messageText == null ? View.GONE : View.VISIBLE);
        message.setText(messageText);
        // The list is rebuilt on every call, so no row outlives a state change.
        list.removeAllViews();
        if (shownTrip != null)
        {
            showTrip(shownTrip);
        }
        else if (request != null && !searching)
        {
            for (final Trip trip : request.getTrips())
            {
                addRow(summary(trip)).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        pick(trip);
                    }
                });
            }
        }
    }

    /**
     * Reads tickets from request, so it is only reached from rows listed from the current request.
     */
    private void pick(Trip trip)
    {
        shownTrip = trip;
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trip);
        GlobalDataManager.getInstance().saveGlobalValue("Tickets", request.getTickets(trip));
        showState();
    }

    private TextView addRow(String text)
    {
        // Inflated against list for its layout parameters but attached by addView, so it is added
        // exactly once.
        TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.journey_row, list, false);
        row.setText(text);
        list.addView(row);
        return row;
    }

    private static String time(long millis)
    {
        return DateFormat.format("HH:mm", millis).toString();
    }

    /**
     * Joins the line numbers of the legs that are not individual transport. Changes are rides
     * minus one, never below zero: walk, 4, walk, 12 gives "4 › 12" and 1 change. Minutes are
     * integer-divided, so 08:05 to 08:47 gives 42, and 90 seconds would show as 1.
     */
    private static String summary(Trip trip)
    {
        long departure = trip.getOrigin().getPlannedTime();
        long arrival = trip.getDestination().getPlannedTime();
        StringBuilder lines = new StringBuilder();
        int rides = 0;
        for (PartialTrip leg : trip.getPartialTrips())
        {
            if (!leg.isIndividualTransport())
            {
                // The post-increment puts the separator before every line except the first.
                lines.append(rides++ > 0 ? " › " : "").append(leg.getLine().getNumber());
            }
        }
        return time(departure) + " – " + time(arrival) + "   " + (arrival - departure) / 60000 + " " + I18n.get("Trip.Minutes")
                + ", " + I18n.get("Trip.Changes") + ": " + Math.max(rides - 1, 0) + "\n" + lines;
    }

    /**
     * One row per leg, then a bold Fares header and one row per ticket; the header and the ticket
     * rows all open the ticket list.
     */
    private void showTrip(Trip trip)
    {
        for (PartialTrip leg : trip.getPartialTrips())
        {
            String what = leg.isIndividualTransport() ? I18n.get("Trip.Walk")
                    : I18n.get("Trip.Line") + " " + leg.getLine().getNumber() + " " + I18n.get("Trip.Direction") + " " + leg.getLine().getDestination();
            addRow(time(leg.getPlannedDepartureStamp()) + "  " + place(leg.getOrigin()) + "\n" + what + "\n"
                    + time(leg.getPlannedArrivalStamp()) + "  " + place(leg.getDestination()));
        }
        View.OnClickListener showTickets = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Command cmd = new Command(COMMAND_SHOW_LOWER_PAGE);
                cmd.setParameter(PARAMETER_PAGE, new MentzTicketListFragment(getAppFragmentController()));
                cmd.setParameter(PARAMETER_ADD_TO_BACKSTACK, true);
                getAppFragmentController().onCommandTriggered(TripFragment.this, cmd);
            }
        };
        TextView fares = addRow(I18n.get("Trip.Fares"));
        fares.setTypeface(null, android.graphics.Typeface.BOLD);
        fares.setOnClickListener(showTickets);
        for (Ticket ticket : request.getTickets(trip))
        {
            addRow(ticket.getName() + ": " + price(ticket.getFare())).setOnClickListener(showTickets);
        }
    }

    private static String place(Odv odv)
    {
        String platform = odv.getPlatformString();
        // The platform is added only when the config allows it and the place has one.
        boolean showPlatform = AppConfig.getInstance().TripEvents_ShowPlatform && platform != null;
        return odv.getNameWithoutPlatform() + (showPlatform ? ", " + I18n.get("Departures.Platform") + " " + platform : "");
    }

    /**
     * Two decimals in the German locale, so a decimal comma: 2.5 gives "2,50", and with the
     * currency code "EUR" configured, "2,50 €". With no code there is no symbol.
     */
    private static String price(double fare)
    {
        String code = AppConfig.getInstance().Ticket_CurrencyCode;
        return String.format(Locale.GERMANY, "%.2f", fare) + (code == null ? "" : " " + Currency.getInstance(code).getSymbol(Locale.GERMANY));
    }
}
