/*
 * Shows the app's usage hints from a string array resource, one row each, with no click handling.
 * The title and the adapter are set again on every resume.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * How to use the app: the hints, one a row.
 */
public class BedienhinweiseFragment extends BaseFragment {
    private ListView listView;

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
        updateTitle(getString(R.string.title_Bedienhinweise));
        // Each string of htd_bedienhinweise fills the txt_title view of one menu_row_text_only
        // row.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title,
                getResources().getStringArray(R.array.htd_bedienhinweise)));
    }

    @Override
    protected String getScreenName() {
        return "Bedienhinweise";
    }
}
