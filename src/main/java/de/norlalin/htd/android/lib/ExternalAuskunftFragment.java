/*
 * Shows the answer from RegionManager as a single row. Until onDataAvailable fires, the row says
 * to wait; after that it shows the error if there is one, else the message. The connector only
 * contributes to the screen name.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.RegionManager;

/**
 * The answer to a journey query another app handed over: its message, or the error.
 */
public class ExternalAuskunftFragment extends BaseFragment implements DataAvailableListener {
    private final ExternalConnector connector;
    private ListView listView;
    private String answer = null;

    public ExternalAuskunftFragment() {
        this(null);
    }

    public ExternalAuskunftFragment(ExternalConnector connector) {
        this.connector = connector;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(getString(R.string.menu_Auskunft));
        show();
    }

    /**
     * Runs whatever process is named. A non-empty error wins over the message, so an error of ""
     * shows the message.
     */
    @Override
    public void onDataAvailable(String process) {
        String error = RegionManager.getErrorMessage();
        answer = error.length() > 0 ? error : RegionManager.getMessage();
        show();
    }

    private void show() {
        // May be called before the view exists or after detaching; then nothing is drawn, and
        // onResume shows the stored answer later.
        if (listView != null && getActivity() != null) {
            listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title,
                    new String[] {answer == null ? getString(R.string.msg_BitteWarten) : answer}));
        }
    }

    @Override
    protected String getScreenName() {
        // Appends the connector's start function to the screen name: code 21 gives
        // "ExterneAuskunft21".
        return "ExterneAuskunft" + (connector == null ? "" : connector.getStartFunction());
    }
}
