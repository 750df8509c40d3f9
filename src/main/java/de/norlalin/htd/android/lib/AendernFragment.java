/*
 * Lists the active tickets from the local database, one row each showing the title and the
 * validity period. The list is rebuilt on every resume, so tickets bought meanwhile appear. When
 * there are none, the base class's empty entry is shown instead.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Ticket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The bought tickets still valid, with their validity.
 */
public class AendernFragment extends BaseFragment {
    protected ListView listView;
    protected List<Ticket> tickets = new ArrayList<Ticket>();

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
        updateTitle(getString(R.string.menu_TicketGekaufte));
        showTickets();
    }

    protected void showTickets() {
        // Keeps a copy of the active tickets in tickets, in the same order as the rows built
        // below.
        tickets = new ArrayList<Ticket>(DatabaseHelper.getInstance(getActivity()).getActiveTickets());
        ArrayList rows = new ArrayList();
        for (Ticket t : tickets) {
            HashMap row = new HashMap();
            // The 'T' between date and time in the stored values becomes a space, giving "from -
            // until" on the second line.
            row.put("title", t.getTitle() + "\n" + t.getValidFrom().replace('T', ' ') + " - "
                    + t.getValidUntil().replace('T', ' '));
            rows.add(row);
        }
        // With no tickets, addEmptyEntry fills the base class's menuItems, and those are shown, so
        // the screen is not left blank.
        if (rows.isEmpty()) {
            addEmptyEntry();
            rows = menuItems;
        }
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.menu_row_text_only, new String[] {"title"},
                new int[] {R.id.txt_title}));
    }

    @Override
    protected String getScreenName() {
        return "GekaufteTickets";
    }
}
