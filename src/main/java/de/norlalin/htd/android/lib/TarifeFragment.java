/*
 * Lists the products of the active region's tariff profile, with the profile version in the title.
 * Profile and list are fetched again on every onResume, so a profile loaded while the screen was
 * hidden shows when it returns.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.norlalin.htd.android.lib.pauswahl.adapter.ProductAdapter;
import de.norlalin.htd.android.lib.util.ProfileUtil;

import java.util.List;

/**
 * The tariff of the active region: its products.
 */
public class TarifeFragment extends BaseFragment {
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
        ProfileUtil profile = ProfileUtil.getInstance(getActivity());
        updateTitle(getString(R.string.title_Tarife) + " " + profile.getVersion());
        // Raw list from the profile, handed unchanged to ProductAdapter with menu_row as the
        // layout of each row.
        List products = profile.getTicketTypeItems();
        listView.setAdapter(new ProductAdapter(getActivity(), products, R.layout.menu_row));
    }

    @Override
    protected String getScreenName() {
        return "Tarife";
    }
}
