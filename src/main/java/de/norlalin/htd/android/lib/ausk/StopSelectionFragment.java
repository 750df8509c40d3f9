/*
 * Base for screens that pick a stop or zone. A name typed in the field and sent with the search
 * button or the keyboard action starts the server process, together with the active region's kvp
 * id. The result lands in HsmHelper's location list, and onDataAvailable reports an error or an
 * empty result and then redraws the list. A tap moves the chosen entry to the front of that list
 * and shows the fragment the subclass builds. Subclasses set the title through applyTitle.
 */
package de.norlalin.htd.android.lib.ausk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dbobj.LocationEntry;
import de.norlalin.htd.android.lib.hsm.HsmHelper;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.RegionManager;

import java.util.Vector;

/**
 * Choosing a stop or zone: a name is looked up on the server ("generic.ResolvePointProzess"),
 * the found places are listed, and the chosen one is put first in HsmHelper's locations before
 * the subclass makes the next screen.
 */
public abstract class StopSelectionFragment extends BaseFragment
        implements View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener,
        DataAvailableListener {
    /**
     * Title kept so that prepareView can reuse it as the input hint.
     */
    private String header = "";
    protected EditText input;
    protected ListView listView;

    public abstract void applyTitle();

    protected abstract Fragment createFragment();

    protected void setHeader(String title, int step, String hint) {
        header = title;
        updateTitle(title);
        // input is null until onCreateView has run, so the hint is set only once the view exists;
        // a null hint falls back to the title.
        if (input != null) {
            input.setHint(hint != null ? hint : title);
        }
    }

    /** Shows the places found so far and makes the input ready. */
    protected void prepareView() {
        showLocations();
        if (input != null) {
            input.setHint(header);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list_filter, container, false);
        input = (EditText) view.findViewById(R.id.frag_list_edittext);
        input.setOnEditorActionListener(this);
        listView = (ListView) view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.btnLocalizeOrt).setVisibility(View.GONE);
        view.findViewById(R.id.btn_suche).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        applyTitle();
        // Redraws from HsmHelper, so places found earlier show again on return.
        showLocations();
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so a blank entry starts no request.
        String name = input.getText().toString().trim();
        if (name.length() > 0) {
            DownloadProcessStarter.start(this, getActivity(), "generic.ResolvePointProzess",
                    DateUtil.buildTag("name", name, "kvpId", String.valueOf(getActiveKvp())), "resolvePoint", null,
                    null, true, true, true, false);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Soft keyboards can send the action with a null event. Hardware keys send a down and an
        // up event, and only the down starts the search, so one press makes one request. Returning
        // true consumes the action in every case.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            onClick(v);
        }
        return true;
    }

    @Override
    public void onDataAvailable(String process) {
        // The result arrives asynchronously and may come after the fragment is detached; without
        // an activity, getString and the adapter cannot be used.
        if (getActivity() == null) {
            return;
        }
        // A non-empty error from RegionManager takes precedence; the no-place message shows only
        // when the call had no error.
        String error = RegionManager.getErrorMessage();
        if (error.length() > 0) {
            showErrorMessage(error, getString(R.string.msg_Timeout));
        } else if (HsmHelper.getLocations().isEmpty()) {
            showErrorMessage("", getString(R.string.err_kein_ort));
        }
        // The list is redrawn in every case, so after an error it still shows what HsmHelper now
        // holds.
        showLocations();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Vector locations = HsmHelper.getLocations();
        // The list view's adapter is built over this same Vector, so the position matches. For
        // example, with [A, B, C] a tap on C gives [C, A, B].
        locations.add(0, locations.remove(position));
        showFragment(createFragment());
    }

    private void showLocations() {
        if (listView != null && getActivity() != null) {
            // The adapter is built over HsmHelper's Vector itself, cast to its element type.
            listView.setAdapter(new ArrayAdapter<LocationEntry>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title,
                    (Vector<LocationEntry>) HsmHelper.getLocations()));
        }
    }
}
