/*
 * Shows the journey planner's disrupted lines and reloads them on each visit. onResume starts a
 * DisruptionRequest and keeps it in request. The request's callbacks are moved onto the main
 * thread and accepted only while they belong to that latest request. Every change to request,
 * answer, selectedLine or messageText ends in showState, which redraws the search label, progress
 * bar, list and message from those four fields. A line picked in the line search arrives as the
 * global value SelectedLine and is read on the next resume; tapping a row joins that line's
 * notices into one dialog.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.DisruptionLineAdapter;
import com.ixvatro.MdvCompanion.ui.DisruptionLineView;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DisruptionUtil;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.DisruptionLine;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.addinfo.DisruptionRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The disruptions page: the lines the journey planner reports disrupted, in the order of
 * CompanionAppConfig.Custom_Disruption_Line_Comparator, else StandartDisrtuptionLineComparator;
 * a tap shows a line's notices. The line search (LineSuggestFragment, global value SelectedLine)
 * narrows the list to one line. Each visit asks again.
 */
public class DisruptionFragment2 extends MdvFragment implements IHttpListener, DisruptionLineView.DisruptionLineViewListener
{
    public static final String TAB_TAG = "disruptions";

    /** By line number, numbers by their value first ("2" before "10"), then the rest by text. */
    public static class StandartDisrtuptionLineComparator implements Comparator<DisruptionLine>
    {
        @Override
        public int compare(DisruptionLine a, DisruptionLine b)
        {
            String x = a.getLine().getNumber();
            String y = b.getLine().getNumber();
            // A number must be all digits and not empty, so "" and "12A" count as text.
            boolean xNumeric = x.matches("\\d+");
            boolean yNumeric = y.matches("\\d+");
            if (xNumeric && yNumeric)
            {
                // Compared by value, not as text: "2" against "10" compares 2 with 10 and gives a
                // negative result, where compareToIgnoreCase would put "10" first.
                return Long.compare(Long.parseLong(x), Long.parseLong(y));
            }
            // A mixed pair puts the number first: "5" against "S1" returns -1 for "5". Two texts
            // compare case-insensitively, so "s1" and "S1" are equal.
            return xNumeric != yNumeric ? (xNumeric ? -1 : 1) : x.compareToIgnoreCase(y);
        }
    }

    /**
     * Moves callbacks onto the main thread, where the views and the request, answer, selectedLine
     * and messageText fields are otherwise used.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final DisruptionLineAdapter adapter = new DisruptionLineAdapter();
    /**
     * The request in flight, or null once it is answered or aborted. showState shows progress
     * while it is set, and callbacks from any other request are ignored.
     */
    private DisruptionRequest request;
    /**
     * The last sorted answer. It is kept across visits, so the old list stays shown while a new
     * request loads; only an abort sets it to null.
     */
    private ArrayList<DisruptionLine> answer;
    /**
     * The line the list is narrowed to, or null for all lines.
     */
    private Line selectedLine;
    /**
     * Error text that takes priority over the empty-list messages; it is reset on each resume.
     */
    private String messageText;

    private TextView searchView;
    private ProgressBar progress;
    private TextView message;

    public DisruptionFragment2()
    {
        this.sectionTag = TAB_TAG;
    }

    public DisruptionFragment2(AppFragmentController appFragmentController)
    {
        super(appFragmentController);
        this.sectionTag = TAB_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_disruptions, container, false);
        initLayout();
        searchView = (TextView) rootView.findViewById(R.id.disruption_search);
        progress = (ProgressBar) rootView.findViewById(R.id.disruption_progress);
        message = (TextView) rootView.findViewById(R.id.disruption_message);
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.disruption_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter.setDisruptionLineViewListener(this);
        list.setAdapter(adapter);
        searchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a line chosen, the label ends in ✕ and a tap clears the filter locally,
                // with no new request. Otherwise the tap opens the line search as a lower page on
                // the back stack.
                if (selectedLine != null)
                {
                    selectedLine = null;
                    showState();
                    return;
                }
                Command cmd = new Command(COMMAND_SHOW_LOWER_PAGE);
                cmd.setParameter(PARAMETER_PAGE, new LineSuggestFragment(getAppFragmentController()));
                cmd.setParameter(PARAMETER_ADD_TO_BACKSTACK, true);
                getAppFragmentController().onCommandTriggered(DisruptionFragment2.this, cmd);
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setActionBarTitle(I18n.get("Sidebar.Disruptions"));
        StateManager.getInstance().changeToState("Disruptions");
        // The value is removed once read, so a pick is applied only once and a later visit does
        // not bring back a filter the user cleared.
        Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
        if (line != null)
        {
            GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
            selectedLine = line;
        }
        messageText = null;
        // Replacing request makes any late callback from an earlier request fail the identity
        // check in the handlers below.
        request = new DisruptionRequest(System.currentTimeMillis(), this);
        request.start();
        // Drawn now so progress shows at once, with the previous answer still listed if there was
        // one.
        showState();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Records this page's tag under LastMajorTab.
        ProfileManager.getInstance().setAppPreference("LastMajorTab", this.sectionTag);
    }

    @Override
    public void onDisruptionLineClicked(DisruptionLine disruptionLine)
    {
        StringBuilder text = new StringBuilder();
        for (DisruptionLine.Disruption d : disruptionLine.getDisruptions())
        {
            // Disruptions are separated by a blank line, each title on its own line above its
            // text; a line with no disruptions gives an empty dialog text.
            text.append(text.length() > 0 ? "\n\n" : "").append(d.getTitle()).append('\n').append(d.getText());
        }
        showInformationDialog(text.toString());
    }

    @Override
    public void onResponseReceived(final HttpRequest answered)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the latest request counts; an answer to a request replaced by a later
                // onResume is dropped.
                if (answered == request)
                {
                    request = null;
                    answer = ((DisruptionRequest) answered).getDisruptionLines();
                    Comparator<DisruptionLine> custom = CompanionAppConfig.getInstance().Custom_Disruption_Line_Comparator;
                    // Sorted once here, so showState can filter in order without sorting again.
                    Collections.sort(answer, custom != null ? custom : new StandartDisrtuptionLineComparator());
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
                    request = null;
                    // Clearing answer empties the list, leaving only the unreachable message.
                    answer = null;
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

    /** The lines of the last answer, narrowed to the searched line, and what to say about them. */
    private void showState()
    {
        // Callbacks can arrive after the view is gone, when the view fields belong to a discarded
        // layout, so nothing is drawn.
        if (getView() == null)
        {
            return;
        }
        searchView.setText(selectedLine == null ? I18n.get("Disruptions.SearchLine")
                : I18n.get("Trip.Line") + " " + selectedLine.getNumber() + "   ✕");
        progress.setVisibility(request != null ? View.VISIBLE : View.GONE);
        ArrayList<DisruptionLine> shown = new ArrayList<>();
        // With no answer yet, the loop runs over the still empty shown list, so nothing is added.
        for (DisruptionLine line : answer != null ? answer : shown)
        {
            // Lines match by DisruptionUtil's identifier, not by object identity, because
            // selectedLine comes from the line search and the rows come from the answer.
            if (selectedLine == null || DisruptionUtil.createIdentifierForLine(line.getLine()).equals(DisruptionUtil.createIdentifierForLine(selectedLine)))
            {
                shown.add(line);
            }
        }
        adapter.clear();
        adapter.append(shown);
        String text = messageText;
        // The empty-list messages appear only once an answer exists, so no "none" text shows while
        // the first request loads.
        if (text == null && answer != null && shown.isEmpty())
        {
            text = I18n.get(selectedLine == null ? "Disruptions.None" : "Disruptions.NoneForLine");
        }
        message.setVisibility(text == null ? View.GONE : View.VISIBLE);
        message.setText(text);
    }
}
