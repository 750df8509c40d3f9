/*
 * Shows the saved favourite products as a plain list of their names, read from the database each
 * time the view is created, with an empty text when there are none. A tap opens ProductFragment
 * for the favourite at that position, marked with origin "favorite", through the library's
 * fragment manager. The tab asks for no login.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.BuyFlowFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.product.FavoriteProduct;
import de.rendavia.mticket.productcache.ProductMaintenance;
import de.rentero.mobile.android.R;

import java.util.List;

/**
 * The favourites tab of the product list: the saved favourites; one opens its product form
 * filled with the saved values.
 */
public class ProductListPagerFragmentFavorites extends BuyFlowFragment implements AdapterView.OnItemClickListener {

    /**
     * This list is kept so a clicked position can be mapped back to its favourite, because the
     * adapter holds only the names.
     */
    private List<FavoriteProduct> favorites;

    /**
     * The platform needs an empty constructor to recreate the fragment.
     */
    public ProductListPagerFragmentFavorites() {
    }

    public ProductListPagerFragmentFavorites(CartContextProvider cartContextProvider) {
        super(cartContextProvider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        ListView list = (ListView) view.findViewById(R.id.listview);
        list.setEmptyView(view.findViewById(R.id.empty));
        ((TextView) view.findViewById(R.id.empty)).setText(R.string.favorites_empty);
        list.setOnItemClickListener(this);
        // The list is read again on every onCreateView, so favourites saved while the tab was away
        // show up when its view is rebuilt.
        favorites = new ProductMaintenance(getActivity(), DatabaseProvider.getInstance(getActivity())).getFavorites();
        // Names are added in the same order as the favorites list, so a row position indexes both.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        for (FavoriteProduct favorite : favorites) {
            adapter.add(favorite.getName());
        }
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProductFragment fragment = new ProductFragment(getConFragment(), favorites.get(position));
        // The origin goes into the new fragment's arguments before it is shown.
        fragment.initArguments().putString("origin", "favorite");
        getEosFragmentManager().showFragment(fragment, ProductFragment.TAG);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The favourites tab stays open without a login.
        return false;
    }
}
