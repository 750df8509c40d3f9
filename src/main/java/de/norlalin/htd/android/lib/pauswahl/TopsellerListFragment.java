/*
 * Lists the titles of the top sellers handed to it. On a pick it starts a fresh selection from
 * that top seller's values and choice codes, then opens whichever screen the first choice code
 * needs. The list given to the constructor is kept as is and read both when building rows and when
 * a row is clicked, so row positions map straight to list indexes.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.PauswahlFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.Selection;
import de.norlalin.htd.android.lib.pauswahl.obj.Topseller;

import java.util.ArrayList;
import java.util.List;

/**
 * The top sellers valid at the user's position; a choice starts the selection with its values.
 */
public class TopsellerListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private final List<Topseller> topsellers;
    private ListView listView;

    public TopsellerListFragment() {
        this(new ArrayList<Topseller>());
    }

    public TopsellerListFragment(List<Topseller> topsellers) {
        this.topsellers = topsellers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(getString(R.string.lbl_Topseller));
        // Titles are rebuilt on each resume, in list order, so adapter position n is
        // topsellers.get(n).
        List<String> titles = new ArrayList<String>();
        for (Topseller t : topsellers) {
            titles.add(t.getTitle());
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Topseller t = topsellers.get(position);
        // A new selection replaces any earlier one before values are set, so nothing from a
        // previous choice carries over.
        AppHelper.setSelection(new Selection());
        Selection selection = AppHelper.getSelection();
        // Copies at most slots 0 to 5. A top seller with three data values sets only slots 0, 1
        // and 2 and leaves the rest unflagged.
        for (int i = 0; i <= 5 && i < t.getData().length; i++) {
            selection.setValue(i, t.getData()[i]);
        }
        selection.setTariff(t.getTariff());
        Bundle args = new Bundle();
        args.putIntArray("nextParams", selection.getNextParams());
        args.putString("currTicket", selection.getCurrentTicket());
        showFragment(PauswahlFragmentFactory.create(args, null));
    }

    @Override
    protected String getScreenName() {
        return "Topseller";
    }
}
