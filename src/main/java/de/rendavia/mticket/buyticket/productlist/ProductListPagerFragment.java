/*
 * Hosts the products and favorites pages in a ViewPager and remembers which page was last open.
 * onCreateView builds the pager and its adapter. onStart reads the stored tab ID and turns it into
 * a page position through the enum and the adapter, and onStop writes the current page's tab ID
 * back. The view must exist before onStart and onStop run, since both read the pager.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.BuyFlowFragment;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rentero.mobile.android.R;

/**
 * Pager holding the product list and the favorites tabs.
 *
 */
public class ProductListPagerFragment extends BuyFlowFragment {

    public static final String TAG = ProductListPagerFragment.class.getSimpleName();

    private ProductListTab selectedTab;
    private ProductListPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Required empty constructor
     */
    public ProductListPagerFragment() {
    }

    /**
     * Constructor
     *
     * @param cartContextProvider the {@link CartContextProvider} handed to the base fragment
     */
    public ProductListPagerFragment(final CartContextProvider cartContextProvider) {
        super(cartContextProvider);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_productlist_pager, container, false);

        viewPager = (ViewPager) v.findViewById(R.id.rentero_productlist_pager);
        // The child fragment manager makes the page fragments belong to this fragment.
        pagerAdapter = new ProductListPagerAdapter(this.getActivity(), this.getChildFragmentManager(), this.getConFragment());

        // Keeps one page on each side alive, so with two tabs neither page is destroyed while
        // swiping.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);

        return v;
    }

    /**
     * Restores the last active tab.
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        final Context context = this.getActivity();

        // The default is the PRODUCTS ID, used when nothing has been stored yet.
        final int lastTabPosition = PrefsHelper.getInteger(context, //
                MobileShopPrefKey.LAST_ACTIVE_PRODUCT_TAB, ProductListTab.PRODUCTS.getTabId());

        ProductListTab tab = ProductListTab.fromTabId(lastTabPosition);
        // A stored ID that no tab has falls back to PRODUCTS.
        if (tab == null) {
            tab = ProductListTab.PRODUCTS;
        }

        final ProductListPagerAdapter adapter = ((ProductListPagerAdapter) viewPager.getAdapter());
        int position = adapter.getTabPosition(tab);
        // -1 means the tab is not in the adapter, and the first page is shown instead.
        if (position < 0) {
            position = 0;
        }

        this.getNavigationController().refresh();
        selectedTab = tab;
        viewPager.setCurrentItem(position);
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        final int currentItem = this.viewPager.getCurrentItem();
        // The tab's ID is stored rather than the page position; onStart maps it back to a position
        // through the adapter.
        final ProductListTab tab = ((ProductListPagerAdapter) this.viewPager.getAdapter()).getTab(currentItem);

        PrefsHelper.setInteger(getActivity(), MobileShopPrefKey.LAST_ACTIVE_PRODUCT_TAB, tab.getTabId());

        // Clears any loading indicator on the navigation controller when the pager stops.
        this.getNavigationController().setLoading(false);
        super.onStop();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

}
