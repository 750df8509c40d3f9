/*
 * Shows one ticketing product inside a scroll view and sends the user on to the next screens from
 * that product view. On the first onCreateView the fragment reads either prepared product data or
 * a bare product from its arguments, builds a MentzTicketingProductView and registers itself as
 * that view's listener. Adding to cart opens a confirmation page, and asking for a stop opens a
 * suggestion page; both go through the fragment controller as SHOW_LOWER_PAGE commands placed on
 * the back stack. A stop picked on the suggestion page comes back through the GlobalDataManager
 * key "Origin_MentzTicketing", which onResume reads once and then removes.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.MentzTicketingProductData;
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;
import com.ixvatro.efa.mentzticketing.views.MentzTicketingProductView;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingProductViewListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MentzTicketingProductFragment extends AbstractMentzTicketingFragment implements MentzTicketingProductViewListener {
    private static final String LOG_TAG = "MentzTicketingProductFragment";

    /**
     * Used as the sectionTag by both constructors.
     */
    public static final String TAB_TAG = "mentzticketingproduct";

    private Toolbar toolbar;

    private LinearLayout rootView;

    private ScrollView productScroller;

    private MentzTicketingProductView productView;

    private MentzTicketingParentProduct product;

    /**
     * When set, this wins over product in showProduct; onCreateView reads product from the
     * arguments only when this is null.
     */
    private MentzTicketingProductData predefinedProductData;

    public MentzTicketingProductFragment() {
        sectionTag = TAB_TAG;
    }

    public MentzTicketingProductFragment(AppFragmentController c) {
        super(c);
        sectionTag = TAB_TAG;
    }

    /**
     * A null activity or a rootView not yet inflated raises an exception here, which is swallowed,
     * so calling this before onCreateView or after detaching does nothing.
     */
    public void closeSoftKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch (Exception nfe) {
            // do nothing
        }
    }

    /**
     * Must run after rootView is inflated, because the scroller is looked up inside rootView,
     * while the toolbar is looked up on the activity.
     */
    private void initLayout(LayoutInflater inflater) {
        super.initLayout();

        toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);

        productScroller = (ScrollView) rootView.findViewById(R.id.product_scroller);
    }

    /**
     * The scroller is emptied first because a ScrollView may hold only one direct child, so
     * showing the product again would fail without the removal.
     */
    private void showProduct() {
        productScroller.removeAllViews();
        productScroller.setVisibility(View.VISIBLE);

        productView = new MentzTicketingProductView(getActivity());
        productView.setProductViewListener(this);
        if (predefinedProductData != null) {
            productView.setProductData(predefinedProductData);
        }
        else {
            productView.setProduct(product);
        }
        productScroller.addView(productView);
    }

    @Override
    public void onCreditCharged() {

    }

    @Override
    public void onSignIn(String customerName) {

    }

    @Override
    public void onSignOut() {

    }

    @Override
    public void onOrderListLoaded(List<MentzTicketingPurchasedTicket> orderList) {

    }

    @Override
    public void onProductListLoaded(Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> productList) {

    }

    @Override
    public void onPurchaseCompleted() {

    }

    /**
     * The single item is wrapped in a list, and the navigation is posted to the UI thread through
     * runOnUiThread.
     */
    @Override
    public void onAddToCart(final MentzTicketingShoppingCartItem shoppingCartItem) {
        final List<MentzTicketingShoppingCartItem> itemList = new ArrayList<>();
        itemList.add(shoppingCartItem);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MDVLogger.d(LOG_TAG, "Add to cart: " + shoppingCartItem.toString());

                MentzTicketingConfirmationFragment confirmationFragment = new MentzTicketingConfirmationFragment(getAppFragmentController());

                // put products into arguments
                Bundle arguments = new Bundle();
                // The cast works because itemList is an ArrayList, which implements Serializable.
                arguments.putSerializable("ShoppingCartItems", (java.io.Serializable) itemList);
                confirmationFragment.setArguments(arguments);

                // The controller shows the page and adds it to the back stack, so going back
                // returns to this product view.
                Command cmd = new Command("SHOW_LOWER_PAGE");
                cmd.setParameter("PARAMETER_PAGE", confirmationFragment);
                cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
                getAppFragmentController().onCommandTriggered(MentzTicketingProductFragment.this, cmd);
            }
        });
    }

    /**
     * Opens stop suggestions in the ticketing-origin mode; the chosen stop returns through the
     * global value that onResume reads.
     */
    @Override
    public void onOdvSuggestRequired(String odvSuggestType) {
        OdvSuggestFragment2 suggestFragment = new OdvSuggestFragment2(getAppFragmentController(), OdvSuggestFragment2.OdvSuggestType.ORIGIN_MENTZTICKETING);

        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", suggestFragment);
        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
        getAppFragmentController().onCommandTriggered(MentzTicketingProductFragment.this, cmd);
    }

    @Override
    public void onTicketingError(MentzTicketingError error) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the arguments are read only on the first call. Later calls reuse
        // the cached rootView and only clear the activity's toolbar container.
        if (rootView == null) {
            rootView = (LinearLayout) inflater.inflate(R.layout.fragment_mentzticketingproduct, null, false);

            // Arguments must be set before this point, or getArguments() returns null and this
            // line throws.
            predefinedProductData = (MentzTicketingProductData) getArguments().getSerializable("ProductData");
            if (predefinedProductData == null)
                product = (MentzTicketingParentProduct) getArguments().getSerializable("Product");

            initLayout(inflater);
            showProduct();
        }
        else {
            ((LinearLayout) getActivity().findViewById(R.id.toolbar_container)).removeAllViews();
        }

        changeAppBarScrollability(false);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every menu item, not just home, acts as a back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getActivity().onBackPressed();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.mentzticketing_product_title);

        // The value is removed right after it is read, so a stop is applied to the view only once.
        // productView is already set here because onCreateView runs before onResume.
        if ( GlobalDataManager.getInstance().hasGlobalValue("Origin_MentzTicketing") ) {
            Odv originStop = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin_MentzTicketing");
            GlobalDataManager.getInstance().removeGlobalValue("Origin_MentzTicketing");
            productView.setOriginStop(originStop);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onBackClick() {
        return super.onBackClick();
    }

    @Override
    public void onFragmentChanged() {
        super.onFragmentChanged();

        closeSoftKeyboard();
    }
}
