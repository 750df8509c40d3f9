/*
 * Supplies the two pages of the product pager, the product list and the favorites, in the order
 * held by the tabs list. Positions map to tabs through that list, so getItem, getPageTitle,
 * getTabPosition and getTab agree as long as the list is not changed after construction. Each page
 * is built new with the cart context given here. A tab without a case ends in an
 * IllegalStateException whose message describes the tab, the list and the enum values.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.rendavia.mticket.common.ListPartitioner;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the tabs of the ProductListPagerFragment:
 * the product list and the favorites.
 *
 */
public class ProductListPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = ProductListPagerAdapter.class.getSimpleName();
    /**
     * Fixed tab order: position 0 is PRODUCTS and position 1 is FAVORITES.
     */
    private final ArrayList<ProductListTab> tabs = new ArrayList<>();
    private final Context context;
    private final CartContextProvider fragmentContext;

    /**
     * Adds all pages which should be displayed to the list
     *
     * @param manager fragment manager
     */
    public ProductListPagerAdapter(final Context context, final FragmentManager manager, //
                                   final CartContextProvider cartContext) {
        super(manager);
        this.context = context;
        this.fragmentContext = cartContext;

        // initialize the tab list
        this.tabs.add(ProductListTab.PRODUCTS);
        this.tabs.add(ProductListTab.FAVORITES);
    }

    @Override
    public Fragment getItem(final int position) {
        final ProductListTab tab = this.tabs.get(position);
        switch (tab) {
            case PRODUCTS:
                // Creates a new fragment on each call. FragmentPagerAdapter asks for one only when
                // the manager holds no fragment for that position.
                return new ProductListFragment(fragmentContext);
            case FAVORITES:
                return new ProductListPagerFragmentFavorites(fragmentContext);
            default:
                throw createUnknownTabException(tab);
        }
    }

    @Override
    public int getCount() {
        return this.tabs.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        final ProductListTab tab = this.tabs.get(position);
        switch (tab) {
            case PRODUCTS:
                return this.getTabTitle(R.string.tab_name_products);
            case FAVORITES:
                return this.getTabTitle(R.string.tab_name_favorites);
            default:
                throw createUnknownTabException(tab);
        }
    }

    @NonNull
    private String getTabTitle(@StringRes int resourceId) {
        // Titles are uppercased with German case rules, whatever the device locale.
        return this.context.getString(resourceId).toUpperCase(Locale.GERMANY);
    }

    public final int getTabPosition(final ProductListTab tab) {
        // Returns -1 for a tab not in the list; ProductListPagerFragment then falls back to
        // position 0.
        return this.tabs.indexOf(tab);
    }

    public final ProductListTab getTab(final int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size minus 1.
        return this.tabs.get(position);
    }

    /**
     * Only builds the diagnostic exception; the switch defaults throw it.
     */
    private IllegalStateException createUnknownTabException(final ProductListTab unknownTab) {
        final StringBuilder sb = new StringBuilder();
        sb.append("tab=").append(describeTab(unknownTab));
        sb.append(" tabs=").append(describeTabList(this.tabs));
        sb.append(" known=").append(describeTabList(ListPartitioner.asList(new ProductListTab[]{ //
                ProductListTab.PRODUCTS, ProductListTab.FAVORITES})));
        sb.append(" enumValues=").append(describeTabList(Arrays.asList(ProductListTab.values())));
        return new IllegalStateException(sb.toString());
    }

    private static String describeTabList(final List<ProductListTab> tabs) {
        final StringBuilder sb = new StringBuilder("[");
        for (final ProductListTab tab : tabs) {
            // A length above 1 means an entry already follows the "[", so the comma goes only
            // between entries. An empty list gives "[]".
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(describeTab(tab));
        }
        sb.append("]");
        return sb.toString();
    }

    private static String describeTab(final ProductListTab tab) {
        if (tab == null) {
            return "null";
        }
        // Example: PRODUCTS gives "Tab@" plus its identity hash, then "{PRODUCTS(0)}". The
        // identity hash tells instances apart when the lists are compared.
        return "Tab@" + System.identityHashCode(tab) + "{" + tab.toString() + "(" + tab.getTabId() + ")}";
    }

}
