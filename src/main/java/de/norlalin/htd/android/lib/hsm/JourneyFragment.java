/*
 * Shows one journey query page. Its fields mirror StateMachine's start, destination and time, and
 * its list shows StateMachine's results. On resume it registers as StateMachine's listener and
 * refills the fields; on pause it unregisters, so answers that arrive while it is hidden reach no
 * page. Tapping start or destination opens JourneyStopFragment for that field. Tapping search
 * reads the typed time, calls StateMachine.search and shows the current results until
 * onDataAvailable shows the answer.
 */
package de.norlalin.htd.android.lib.hsm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.RegionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A page of the journey query (argument "page": 14 connection, 22 departures): start (and
 * destination) chosen by name, the time ("HH:mm", empty for now), the search and its results.
 */
public class JourneyFragment extends BaseFragment implements View.OnClickListener, DataAvailableListener {
    private TextView start;
    private TextView destination;
    private EditText time;
    private ListView listView;

    private int page() {
        // Without arguments or a "page" key, the page defaults to 14, the connection query.
        return getArguments() == null ? 14 : getArguments().getInt("page", 14);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.htd_frag_journey, container, false);
        start = (TextView) view.findViewById(R.id.journey_start);
        destination = (TextView) view.findViewById(R.id.journey_destination);
        time = (EditText) view.findViewById(R.id.journey_time);
        listView = (ListView) view.findViewById(R.id.main_listview);
        start.setOnClickListener(this);
        destination.setOnClickListener(this);
        // The departures page (22) asks for a start only, so its destination field is hidden.
        destination.setVisibility(page() == 22 ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.journey_search).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(getString(R.string.menu_Auskunft));
        // Registering here and clearing the listener in onPause keeps the visible page as the only
        // receiver of search answers.
        StateMachine.setListener(this);
        start.setText(StateMachine.getStart() == null ? "" : StateMachine.getStart().getName());
        destination.setText(StateMachine.getDestination() == null ? "" : StateMachine.getDestination().getName());
        // An empty field stands for the current time, which matches readTime's reading of an empty
        // field as now.
        time.setText(StateMachine.isCurrentTime() ? "" : DateFormatter.formatTime(StateMachine.getTime()));
        showResults();
    }

    @Override
    public void onPause() {
        super.onPause();
        StateMachine.setListener(null);
    }

    @Override
    public void onClick(View v) {
        if (v == start || v == destination) {
            // The page number goes along so that the stop choice can build the same page type
            // again.
            showFragment(JourneyStopFragment.create(page(), v == start));
        } else {
            // The time has to be stored first, because search reads currentTime and time from
            // StateMachine when it builds the query.
            readTime();
            StateMachine.search();
            // When a start is set, search has already replaced the results with an empty list, so
            // the list shows empty until the answer arrives.
            showResults();
        }
    }

    /** The time typed for today; none, or one that is no time, means now. */
    private void readTime() {
        try {
            Calendar typed = Calendar.getInstance();
            // Only hours and minutes are parsed, so "14:30" gives 14:30 today. Empty or non-time
            // text throws ParseException and selects the current time.
            typed.setTime(new SimpleDateFormat("HH:mm", Locale.GERMANY).parse(time.getText().toString().trim()));
            // A fresh Calendar supplies today's date, because the parsed value carries the epoch
            // day; only its hour and minute are copied.
            Calendar when = Calendar.getInstance();
            when.set(Calendar.HOUR_OF_DAY, typed.get(Calendar.HOUR_OF_DAY));
            when.set(Calendar.MINUTE, typed.get(Calendar.MINUTE));
            StateMachine.setTime(when);
            StateMachine.setCurrentTime(false);
        } catch (ParseException e) {
            StateMachine.setCurrentTime(true);
        }
    }

    @Override
    public void onDataAvailable(String process) {
        // The answer may arrive after the fragment has left its activity. With no context for the
        // adapter or the error display, the answer is ignored.
        if (getActivity() == null) {
            return;
        }
        // An error from RegionManager is shown, and the result list is still refreshed afterwards.
        String error = RegionManager.getErrorMessage();
        if (error.length() > 0) {
            showErrorMessage(error, error);
        }
        showResults();
    }

    private void showResults() {
        // A new adapter wraps StateMachine's current list on each call, so a list that search has
        // replaced is picked up.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title,
                StateMachine.getResults()));
    }

    @Override
    protected String getScreenName() {
        // The screen name carries the page, for example "Auskunft14" or "Auskunft22".
        return "Auskunft" + page();
    }
}
