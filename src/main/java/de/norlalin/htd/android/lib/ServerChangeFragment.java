/*
 * Lists the server base URLs that AppHelper keeps, lets a tap make one of them the library's
 * server, and lets a typed URL be added to the list. The list is reread from AppHelper in
 * onResume. The field urls holds that copy, so a tapped position maps to the same entry the
 * adapter shows.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Development and test builds: chooses the server the library talks to, or adds one.
 */
public class ServerChangeFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView listView;
    private EditText input;
    /**
     * Snapshot of AppHelper's list, replaced on each onResume; item positions index into it.
     */
    private List<String> urls = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list_filter, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        input = (EditText) view.findViewById(R.id.frag_list_edittext);
        // The shared list-with-filter layout is reused here, and its locate button has no role on
        // this screen.
        view.findViewById(R.id.btnLocalizeOrt).setVisibility(View.GONE);
        view.findViewById(R.id.btn_suche).setOnClickListener(this);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(getString(R.string.menu_server_change));
        urls = new ArrayList<String>(AppHelper.getServerUrlList());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title, urls));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The stored address is the tapped base plus "/portals/dataportal"; the dialog then shows
        // what AppHelper reports back as the saved URL.
        AppHelper.saveServerUrl(urls.get(position) + "/portals/dataportal");
        showInfoDialog(AppHelper.getServerUrl());
    }

    @Override
    public void onClick(View v) {
        if (input.getText().length() > 0) {
            AppHelper.addServerUrl(input.getText().toString());
            input.setText("");
            // Calling onResume rebuilds the snapshot and the adapter, so the added URL shows at
            // once; it also runs super.onResume and sets the title again.
            onResume();
        }
    }

    @Override
    protected String getScreenName() {
        return "ServerWechsel";
    }
}
