/*
 * Lets the user pick a stop (Odv) for the page that opened this search. Each edit restarts a
 * delayed suggestRunnable, which shows progress and asks OdvSuggestHelper. The helper's answers
 * come back through onOdvsSuggested or onOdvSuggestFailed and are moved onto the main thread
 * before showOdvs rebuilds the list. The OdvSuggestType in the fragment's arguments decides which
 * global value pick writes before going back.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stop search: with no text the recent stops, else (once typing pauses) the journey planner's
 * stops for the text. The picked stop becomes the most recent one and is stored under its type's
 * global value for the page before, to which the search then goes back.
 */
public class OdvSuggestFragment2 extends MdvFragment implements OdvSuggestHelper.OdvSuggestListener
{
    public enum OdvSuggestType
    {
        /**
         * Each type has its own key, so picking an origin does not overwrite a waiting
         * destination.
         */
        ORIGIN("Origin"), DESTINATION("Destination"), ORIGIN_MENTZTICKETING("Origin_MentzTicketing");

        /** The global value the picked stop is stored under. */
        public final String globalValueKey;

        OdvSuggestType(String globalValueKey)
        {
            this.globalValueKey = globalValueKey;
        }
    }

    /**
     * The wait after the last edit before asking: typing "Ha" and then "Hau" within 400 ms sends
     * only one request, for "Hau".
     */
    private static final long SUGGEST_DELAY_MILLIS = 400;
    private static final String ARGUMENT_TYPE = "OdvSuggestType";

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final OdvSuggestHelper odvSuggestHelper = new OdvSuggestHelper(this);
    private EditText input;
    private ProgressBar progress;
    private TextView message;
    private LinearLayout list;

    /**
     * Reads the text when it runs, not when it is posted, so it asks for the latest input.
     */
    private final Runnable suggestRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            progress.setVisibility(View.VISIBLE);
            odvSuggestHelper.suggest(input.getText().toString());
        }
    };

    public OdvSuggestFragment2()
    {
        this.sectionTag = "odvSuggest";
    }

    public OdvSuggestFragment2(AppFragmentController appFragmentController, OdvSuggestType type)
    {
        super(appFragmentController);
        this.sectionTag = "odvSuggest";
        Bundle arguments = new Bundle();
        // The type travels in the arguments bundle, which the framework keeps when it recreates
        // the fragment, unlike a plain field.
        arguments.putSerializable(ARGUMENT_TYPE, type);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_odv_suggest, container, false);
        initLayout();
        input = (EditText) rootView.findViewById(R.id.odv_search_text);
        progress = (ProgressBar) rootView.findViewById(R.id.odv_progress);
        message = (TextView) rootView.findViewById(R.id.odv_message);
        list = (LinearLayout) rootView.findViewById(R.id.odv_list);
        input.setHint(I18n.get("OdvSuggest.Hint"));
        input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Drops any pending request, so only the last edit within the delay counts, and
                // hides an earlier error.
                uiHandler.removeCallbacks(suggestRunnable);
                message.setVisibility(View.GONE);
                if (s.length() > 0)
                {
                    uiHandler.postDelayed(suggestRunnable, SUGGEST_DELAY_MILLIS);
                }
                else
                {
                    // Clearing the field shows the recent stops at once, without waiting or
                    // asking.
                    progress.setVisibility(View.GONE);
                    showOdvs(ProfileManager.getInstance().getLastOdvs());
                }
            }
        });
        useContactCheck(odvSuggestHelper);
        // Starts with the recent stops, since the field is empty.
        showOdvs(ProfileManager.getInstance().getLastOdvs());
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setActionBarTitle(I18n.get("OdvSuggest.Title"));
        StateManager.getInstance().changeToState("OdvSuggest");
    }

    @Override
    public void onDestroyView()
    {
        // A pending suggestion would touch views of the destroyed layout, so it is cancelled.
        uiHandler.removeCallbacks(suggestRunnable);
        super.onDestroyView();
    }

    private void showOdvs(List<Odv> odvs)
    {
        // The rows are rebuilt from scratch, so successive answers never pile up.
        list.removeAllViews();
        for (final Odv odv : odvs)
        {
            TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.journey_row, list, false);
            row.setText(odv.getNameWithoutPlatform());
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pick(odv);
                }
            });
            list.addView(row);
        }
    }

    private void pick(Odv odv)
    {
        // Recorded first, so the picked stop leads the recent stops next time.
        ProfileManager.getInstance().updateLastOdv(odv);
        OdvSuggestType type = (OdvSuggestType) getArguments().getSerializable(ARGUMENT_TYPE);
        GlobalDataManager.getInstance().saveGlobalValue(type.globalValueKey, odv);
        // Going back returns to the page that opened the search, which reads the stored value.
        getActivity().onBackPressed();
    }

    @Override
    public void onOdvsSuggested(final ArrayList<Odv> odvs)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // An answer arriving after the field was cleared is ignored, so it cannot replace
                // the recent stops.
                if (getView() != null && input.length() > 0)
                {
                    progress.setVisibility(View.GONE);
                    showOdvs(odvs);
                }
            }
        });
    }

    @Override
    public void onOdvSuggestFailed()
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A failure clears the list and shows the unreachable message until the next edit
                // hides it.
                if (getView() != null)
                {
                    progress.setVisibility(View.GONE);
                    list.removeAllViews();
                    message.setText(I18n.get("Efa.Unreachable"));
                    message.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
