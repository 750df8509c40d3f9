/*
 * Line search screen that adds a search field to the activity toolbar and lists transit lines to
 * pick from. An empty field shows the last lines stored in the profile. Typing clears the list,
 * and a request runs after 600 ms without further input. Non-empty responses replace the list on
 * the UI thread. Tapping a line stores it as a global value under globalValueSaveKey, updates the
 * last-lines history and leaves the screen with back. The keyboard opens on resume and closes on
 * pause and on list touches. Any pending search is cancelled when the view is destroyed.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvatro.MdvCompanion.CompanionAppConfig;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.SimpleLineRVAdapter;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineSuggestFragment extends MdvFragment implements IHttpListener {

    /**
     * Public so callers can choose where the chosen line is stored; the value
     * "SelectedLineForNotification" also makes requestLines add the configured notification search
     * parameters.
     */
    public String globalValueSaveKey = "SelectedLine";

    private LinearLayout rootView;
    /**
     * When set, refreshEditText fills the field with its number and destination.
     */
    private Line preselectedLine;
    private Toolbar toolbar;
    private RelativeLayout toolbarCustomView;

    private EditText inputEditText;
    private TextWatcher lineTextWatcher;
    /**
     * Latest field text, written by the watcher and read by requestLines when the delayed search
     * fires.
     */
    private String filterText;
    private SimpleLineRVAdapter simpleLineRVAdapter;

    public LineSuggestFragment(){
        this.sectionTag = "lineSuggest";
    }

    public LineSuggestFragment(AppFragmentController appFragmentController){
        super(appFragmentController);

        this.sectionTag = "lineSuggest";
    }

    @Override
    public boolean onBackClick() {
        // The toolbar belongs to the activity, so the search view added in initLayout would stay
        // on it after this screen closes unless removed here.
        toolbar.removeView(toolbarCustomView);
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (LinearLayout) inflater.inflate(R.layout.fragment_line_suggest, null, false);
        initLayout(inflater);

        return this.rootView;
    }

    private void initLayout(LayoutInflater inflater) {
        super.initLayout();
        toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);
        // The toolbar is passed as parent only for layout params; the view is attached explicitly
        // by addView on the next line.
        toolbarCustomView = (RelativeLayout) inflater.inflate(R.layout.odv_search_layout, toolbar, false);
        toolbar.addView(this.toolbarCustomView);

        ImageView inputClearButton = (ImageView) toolbarCustomView.findViewById(R.id.search_clear_icon);
        inputClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which cancels any pending search and shows
                // the last lines again.
                LineSuggestFragment.this.inputEditText.setText("");
            }
        });

        inputEditText = (EditText) toolbarCustomView.findViewById(R.id.search_edit_text);
        inputEditText.setHint(I18n.get("LineFilterHint"));
        lineTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending search before scheduling a new one. For example,
                // typing "1" then "12" within 600 ms sends a single request for "12".
                lineSuggestHandler.removeCallbacks(lineSuggestRunnable);
                filterText = inputEditText.getText().toString();
                if (filterText.length() > 0) {
                    switchToInputSuggestionListMode();
                    lineSuggestHandler.postDelayed(lineSuggestRunnable, 600);
                } else {
                    // An empty field shows the history at once; the removeCallbacks above has
                    // already dropped any search still waiting.
                    switchToLastLinesDisplayMode();
                }
            }
        };

        RecyclerView recyclerView = (RecyclerView) this.rootView.findViewById(R.id.line_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeSoftKeyboard();
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles item taps.
                return false;
            }
        });
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        // listener is a field initializer, so it is already set when initLayout runs after
        // construction.
        simpleLineRVAdapter = new SimpleLineRVAdapter(this.listener);
        recyclerView.setAdapter(simpleLineRVAdapter);

        // The field is filled before the list mode is set. The watcher is detached while
        // preselected text is written, so that text starts no search.
        this.refreshEditText();
        this.switchToLastLinesDisplayMode();
    }

    /**
     * Created with the thread that constructs the fragment, normally the main thread, so the
     * delayed runnable runs there.
     */
    protected Handler lineSuggestHandler = new Handler();

    private final Runnable lineSuggestRunnable = new Runnable() {
        @Override
        public void run() {
            requestLines();
        }
    };

    private void requestLines() {
        // Uses filterText at the moment the delay expires; this fragment receives the response
        // callbacks.
        final ROPRequest rop = new ROPRequest(filterText, this);
        rop.lineReqType = CompanionAppConfig.getInstance().ROPRequest_LineReqType_Parameter;
        if("SelectedLineForNotification".equals(this.globalValueSaveKey) && CompanionAppConfig.getInstance().ROPRequest_Notification_Line_Search_AdditonalParameters != null){
            rop.setNotificationLineSearchParameters(CompanionAppConfig.getInstance().ROPRequest_Notification_Line_Search_AdditonalParameters);
        }
        rop.start();
    }



    private LinesFragment2.OnSimpleLineListItemClickListener listener = new LinesFragment2.OnSimpleLineListItemClickListener() {
        @Override
        public void onItemClick(Line line) {
            closeSoftKeyboard();
            GlobalDataManager.getInstance().saveGlobalValue(globalValueSaveKey, line);
            ProfileManager.getInstance().updateLastLine(line);
            // Leaves through the activity's back handling once the line is saved, so the previous
            // screen can read the stored value.
            getActivity().onBackPressed();
        }
    };


    private void switchToLastLinesDisplayMode() {
        ArrayList<Line> lines = ProfileManager.getInstance().getLastLines();
        simpleLineRVAdapter.clear();
        simpleLineRVAdapter.setLineList(lines);
    }

    private void switchToInputSuggestionListMode() {
        simpleLineRVAdapter.clear();
    }

    private void refreshEditText() {
        inputEditText.removeTextChangedListener(this.lineTextWatcher);
        Line line = this.preselectedLine;
        if(this.preselectedLine!=null) {
            // A line with number 12 and destination X is shown as "12 X".
            inputEditText.setText(line.getNumber()+" "+line.getDestination());
        }
        inputEditText.addTextChangedListener(this.lineTextWatcher);
    }

    @Override
    public void onAborted(HttpRequest request) {

    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, including the toolbar home button, is treated as back.
        getActivity().onBackPressed();
        return false;
    }

    @Override
    public void onResponseReceived(HttpRequest request) {

        // The response may arrive off the UI thread and after the fragment is detached. A null
        // activity ends handling, and list changes are posted to the UI thread. An empty result
        // leaves the list as it is, which after typing is the cleared list.
        if(request instanceof ROPRequest) {
            final ROPRequest rop = (ROPRequest) request;
            final ArrayList<Line> lines = rop.getLines();
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (lines.size() != 0) {
                        showLines(lines);
                    }
                }
            });
        }
    }

    private void showLines(ArrayList<Line> lines){
        simpleLineRVAdapter.clear();
        simpleLineRVAdapter.setLineList(lines);
    }

    @Override
    public void closeSoftKeyboard() {
        // Exceptions are swallowed, for example when getActivity returns null after detaching.
        try{
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.rootView.getWindowToken(),0);
        }catch(Exception e){

        }
    }

    public void showSoftKeyboard(){
        try{
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputEditText, 0);
        }catch(Exception e){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field takes focus first so that showSoftInput has a focused target.
        inputEditText.requestFocus();
        showSoftKeyboard();
        StateManager.getInstance().changeToState("LineStopSequence.Search");
    }

    @Override
    public void onPause() {
        super.onPause();
        closeSoftKeyboard();
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view goes away, so a pending search cannot run and update a list
        // that is no longer shown.
        lineSuggestHandler.removeCallbacks(lineSuggestRunnable);
        super.onDestroyView();
    }


}
