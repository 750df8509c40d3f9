/*
 * The departures page for one stop. On each resume it takes a newly stored Origin from
 * GlobalDataManager, if any, as the stop and requests that stop's departures from now on. Answers
 * are posted to the main thread and accepted only from the current request. showState redraws the
 * stop name, the progress bar, a message and the rows from the fields loading, messageText and
 * request.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.dm.DepartureMonitorRequest;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * The departures page: a stop, picked with the stop search or taken from the global value Origin
 * (as the map hands it), and its next departures from now on with line, direction, time and,
 * when AppConfig.Departures_ShowPlatform is set, platform. Each visit asks again.
 */
public class DepartureFragment2 extends MdvFragment implements IHttpListener
{
    /**
     * Also the section tag stored under LastMajorTab, so Companion4Activity can reopen this page
     * on the next start.
     */
    public static final String TAB_TAG = "departures_2";

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Odv stop;
    private DepartureMonitorRequest request;
    /**
     * True from a request's start until its answer or abort; rows are drawn only when false.
     */
    private boolean loading;
    /**
     * Null means no message is shown.
     */
    private String messageText;

    private TextView stopView;
    private ProgressBar progress;
    private TextView message;
    private LinearLayout list;

    /**
     * Both constructors set the section tag that findPage and LastMajorTab match on.
     */
    public DepartureFragment2()
    {
        this.sectionTag = TAB_TAG;
    }

    public DepartureFragment2(AppFragmentController appFragmentController)
    {
        super(appFragmentController);
        this.sectionTag = TAB_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_departures, container, false);
        // Runs before the lookups below.
        initLayout();
        stopView = (TextView) rootView.findViewById(R.id.departure_stop);
        progress = (ProgressBar) rootView.findViewById(R.id.departure_progress);
        message = (TextView) rootView.findViewById(R.id.departure_message);
        list = (LinearLayout) rootView.findViewById(R.id.departure_list);
        stopView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The stop search opens as a lower page with a back-stack entry, so Back returns
                // here.
                Command cmd = new Command(COMMAND_SHOW_LOWER_PAGE);
                cmd.setParameter(PARAMETER_PAGE, new OdvSuggestFragment2(getAppFragmentController(), OdvSuggestFragment2.OdvSuggestType.ORIGIN));
                cmd.setParameter(PARAMETER_ADD_TO_BACKSTACK, true);
                getAppFragmentController().onCommandTriggered(DepartureFragment2.this, cmd);
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setActionBarTitle(I18n.get("Sidebar.Departures"));
        StateManager.getInstance().changeToState("Departures");
        // The value is consumed, so a later visit keeps the last stop unless a new Origin was
        // stored.
        Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        if (odv != null)
        {
            GlobalDataManager.getInstance().removeGlobalValue("Origin");
            stop = odv;
        }
        if (stop != null)
        {
            // Each resume starts a new request; an answer to the one it replaces is ignored by the
            // identity check.
            loading = true;
            messageText = null;
            request = new DepartureMonitorRequest(stop, System.currentTimeMillis(), this);
            request.start();
        }
        showState();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Lets Companion4Activity show this page first on the next fresh start.
        ProfileManager.getInstance().setAppPreference("LastMajorTab", this.sectionTag);
    }

    @Override
    public void onResponseReceived(final HttpRequest answered)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the current request's answer is used.
                if (answered == request)
                {
                    loading = false;
                    // An empty answer leaves the list empty and shows the Departures.None text
                    // instead.
                    messageText = request.getDepartures().isEmpty() ? I18n.get("Departures.None") : null;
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
                    loading = false;
                    // Cleared so showState draws no rows, only the unreachable message.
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
        // A posted answer may arrive after the view is gone; the fields still change but nothing
        // is drawn.
        if (getView() == null)
        {
            return;
        }
        stopView.setText(stop == null ? I18n.get("Departures.ChooseStop") : stop.getNameWithoutPlatform());
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        message.setVisibility(messageText == null ? View.GONE : View.VISIBLE);
        message.setText(messageText);
        list.removeAllViews();
        // Rows are drawn only after the current request has answered.
        if (request == null || loading)
        {
            return;
        }
        for (Departure departure : request.getDepartures())
        {
            String platform = departure.getPlatform();
            // The platform is shown only when the configuration asks for it and the departure has
            // one.
            boolean showPlatform = AppConfig.getInstance().Departures_ShowPlatform && platform != null;
            TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.journey_row, list, false);
            row.setText(DateFormat.format("HH:mm", departure.getPlannedTime()) + "   " + departure.getLine().getNumber() + "   "
                    + departure.getLine().getDestination() + (showPlatform ? "   " + I18n.get("Departures.Platform") + " " + platform : ""));
            // Each row keeps its Departure as its tag.
            row.setTag(departure);
            list.addView(row);
        }
    }
}
