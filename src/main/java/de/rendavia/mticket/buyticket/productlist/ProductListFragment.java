/*
 * Shows the purchasable products grouped by category, with a spinner to choose the category and a
 * footer telling when products were last synced. ProductLoadTask picks a category that has
 * products, loads the grouped products off the main thread, then fills the shared items list and
 * the spinner and stores the selection. The selected category and the product hash are kept in
 * preferences and fields, so a recreated view reuses the list when neither changed. Library sync
 * events trigger a reload. A preset category limits the list to one category shown inside a layout
 * block chosen by the backend.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.mticket.BuyFlowFragment;
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rendavia.mticket.productcache.CategoryRepository;
import de.rendavia.mticket.productcache.CountLoader;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.ui.util.ResourceUtils;
import de.rendavia.mticket.view.ThemeButton;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class ProductListFragment extends BuyFlowFragment
        implements AdapterView.OnItemClickListener,
        Spinner.OnItemSelectedListener,
        RenteroLibraryProductSyncEventListener {

    public static final String TAG = ProductListFragment.class.getSimpleName();

    private static final String PAGE_KEY = ProductListFragment.class.getName() + ".PAGE";

    /**
     * Shared with the adapter and rewritten only in onPostExecute. It outlives the view, so a
     * recreated view can reuse it.
     */
    private final List<Object> items = new ArrayList<>();
    private ProductListAdapter productAdapter;
    private AsyncTask<?, ?, ?> loadTask;
    private String headline;
    private ListView productList;
    private View emptyView;
    private TextView progressText;
    private TextView footerText;
    private Spinner categorySpinner;
    private ProductCategoryAdapter categoryAdapter;
    private View categoryGroup;

    /**
     * Product hash read from preferences when the last load completed; onCreateView compares it to
     * detect changed products.
     */
    private String productHash;
    /**
     * -98 marks that no category is selected yet. It is also the default of the stored preference.
     */
    private int selectedCategoryId = -98;
    /**
     * -1 means no preset, so the whole list is shown. Any other value is a category ID that limits
     * the list and moves it into a layout block.
     */
    private int presetCategoryId = -1;

    /**
     * Category list from the last load. It starts empty, so the category group stays hidden until
     * a load has run.
     */
    @NonNull
    private List<ProductCategory> categories = Collections.emptyList();

    /**
     * Required empty constructor
     */
    public ProductListFragment() {
    }

    /**
     * Constructor
     *
     * @param cartContextProvider the {@link CartContextProvider} handed to the base fragment
     */
    public ProductListFragment(final CartContextProvider cartContextProvider) {
        super(cartContextProvider);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);

        final View v = inflater.inflate(R.layout.fragment_productlist, container, false);
        ViewGroup productListContainer = (ViewGroup)v.findViewById(R.id.rentero_productlist_container);
        productList = new ListView(getContext());

        // Without a preset, the list goes straight into the container.
        if (presetCategoryId == -1) {
            productListContainer.addView(productList);
        } else {
            // The layout block is looked up by the name the backend supplies. If no layout
            // resource has that name, the identifier is 0 and the default block is used.
            String qualifier = BackendManager.getInstance().getProductLayoutBlock();
            int resId = ResourceUtils.getIdentifier(getResources(), qualifier, "layout");
            if (resId == 0) {
                resId = ResourceUtils.getIdentifier(getResources(), "rentero_layoutblock_default", "layout");
            }

            ViewGroup mainInflater = (ViewGroup) productListContainer.findViewById(resId);
            // The block is inflated and added only if the container does not already hold it.
            if (mainInflater == null) {
                mainInflater = (ViewGroup) LayoutInflater.from(getContext()).inflate(resId, null, false);
                productListContainer.addView(mainInflater);
            }
            // The chosen block layout must contain this inflation area, since the list is added to
            // it.
            ViewGroup productParent = (ViewGroup) mainInflater.findViewById(R.id.rentero_layoutblock_inflation_area);
            mainInflater.findViewById(R.id.rentero_layoutblock_headLine);
            productParent.addView(productList);
        }

        productList.setFooterDividersEnabled(false);

        emptyView = v.findViewById(R.id.empty);

        progressText = (TextView) v.findViewById(R.id.rentero_progressbar_big_text);

        this.productList.setOnItemClickListener(this);
        footerText = (TextView) v.findViewById(R.id.rentero_listview_footer);

        categorySpinner = (Spinner) v.findViewById(R.id.spinner_category);
        categoryGroup = v.findViewById(R.id.grp_category);
        categoryAdapter = new ProductCategoryAdapter(getContext(), categories);
        categorySpinner.setAdapter(categoryAdapter);

        ThemeButton btnProduct = (ThemeButton) v.findViewById(R.id.rentero_product_voucher_button);
        BackendManager.getInstance();
        Backend.canRedeemVouchers();
        // The voucher button is always hidden here.
        btnProduct.setVisibility(View.GONE);

        // The adapter wraps the items field itself. Clearing or adding to that field and then
        // calling notifyDataSetChanged updates the list.
        this.productAdapter = new ProductListAdapter(this.getActivity(), items);
        this.productList.setAdapter(productAdapter);

        // Registers for sync results, which arrive in onProductSyncFinished and
        // onProductSyncFailed. The registration is removed in onDestroy.
        RenteroLibraryFacade.addProductSyncListener(this);

        final String hash = PrefsHelper.getString(getContext(), MobileShopPrefKey.PRODUCT_HASH, null);
        final int categoryId = MobileShopPrefs.getInteger(getContext(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, -98);

        // Reuses the retained list only if the stored category, the data and the hash still match.
        // items is non-empty only after onPostExecute, which also set productHash with an
        // empty-string default, so productHash is non-null when equals runs. A null stored hash
        // never matches and forces a reload.
        if (selectedCategoryId == categoryId //
                && !items.isEmpty() //
                && productHash.equals(hash)) {
            this.showProductList();
            categoryGroup.setVisibility(categories.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            // Otherwise the stored category is adopted and the list is loaded anew.
            selectedCategoryId = categoryId;
            reloadProducts();
        }

        // The spinner listener is attached only after the selection was settled above.
        categorySpinner.setOnItemSelectedListener(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows a sync that may have started while the fragment was stopped.
        updateSyncStatus(ManifestSyncService.isRunning(getActivity()));
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onDestroyView() {
        // A pending load would otherwise touch this view's widgets after they are gone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancelled again because the sync listener stays registered until onDestroy, so
        // onProductSyncFinished can start a new task after onDestroyView.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        RenteroLibraryFacade.removeProductSyncListener(this);

        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.productlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean r;
        // Refresh shows the loading state at once and starts a manifest sync. The outcome arrives
        // through onProductSyncFinished or onProductSyncFailed.
        if (item.getItemId() == R.id.action_refresh) {
            updateSyncStatus(true);
            RenteroLibraryFacade.startManifestSync(getActivity(), false, true);
            r = true;
        } else {
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    /** {@inheritDoc} */
    @Override
    protected void setupNavigation() {
        this.getNavigationController().reset();
        this.getNavigationController().setLoading(false);
        // A headline set through setHeadline wins over the default tickets title.
        if (this.headline != null) {
            this.getNavigationController().setTitle(this.headline);
        } else {
            this.getNavigationController().setTitle(R.string.headline_tickets);
        }
        this.getNavigationController().refresh();
    }

    public final void setHeadline(final String headline) {
        // Stored so setupNavigation can apply it again. It is applied now only if the navigation
        // controller already exists.
        this.headline = headline;
        if (this.getNavigationController() != null) {
            this.getNavigationController().setTitle(headline);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Only clicks on this fragment's product list are handled.
        if (parent == this.productList) {
            final Object item = parent.getAdapter().getItem(position);
            if (item instanceof Product) {
                // clicked product -> create new ProductFragment
                final int productId = ((Product) item).getProductId();

                TrackerRegistry.getInstance().trackListItemEvent("productList.product", null);

                final ProductFragment f = new ProductFragment(this.getConFragment(), productId, null);
                f.initArguments().putString("origin", "direct");
                this.mActivity.getEosFragmentManager().showFragment(f, ProductFragment.TAG);

            } else {
                // clicked something else but a product?
                // may e.g. be a "category header" in "all products"
                LogCat.e(TAG, "showFavorites: non-BaseProduct clicked: item=" + item);
            }
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (parent == categorySpinner) {
            ProductCategory category = categoryAdapter.getCategory(position);
            final int prev = selectedCategoryId;
            selectedCategoryId = category.getId();
            // Only a real change is stored and triggers a reload. onPostExecute calls
            // selectCategory, which makes the spinner report the same ID again, and this check
            // keeps that from starting another load.
            if (selectedCategoryId != prev) {
                MobileShopPrefs.setInteger(getContext(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, selectedCategoryId);
                reloadProducts();
            }
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // Resets to the no-selection marker, which also makes selectCategory do nothing until a
        // load sets a category.
        selectedCategoryId = -98;
    }

    private void updateSyncStatus(final boolean isSyncing) {
        // Skipped while the fragment is not visible; onStart calls it again.
        if (isVisible()) {
            getNavigationController().setLoading(isSyncing);
            final TextView t = this.footerText;
            final Calendar cal = Calendar.getInstance();
            final long lastSync = AppSyncHelper.getLastManifestSync(getActivity().getApplicationContext());
            final String s;
            // A negative value means no sync has happened yet.
            if (lastSync >= 0) {
                cal.setTimeInMillis(lastSync);
                // Appends the sync time after a space: two-digit day and month, four-digit year,
                // then 24-hour hours and minutes.
                s = this.getResources().getString(R.string.last_updated_at) + String.format(" %td.%tm.%tY %tR", cal, cal, cal, cal);
            } else {
                s = this.getResources().getString(R.string.never_updated);
            }
            t.setText(s);
        }
    }

    @Override
    public void onProductSyncFinished() {
        // New product data may have arrived, so the list is loaded again.
        updateSyncStatus(false);
        reloadProducts();
    }

    @Override
    public void onProductSyncFailed(final int reason) {
        updateSyncStatus(false);
        // On failure the list is not reloaded. The previously loaded items replace the progress
        // view.
        showProductList();
    }

    private void reloadProducts() {
        // Only the newest task may deliver results. The older task is cancelled so its result does
        // not overwrite the list.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new ProductLoadTask(selectedCategoryId).execute();
    }

    private void showProductList() {
        emptyView.setVisibility(View.GONE);
        productList.setVisibility(View.VISIBLE);
    }

    public final void selectCategory(final int categoryId) {
        if (selectedCategoryId != -98) {
            // A negative position means the ID is not among the spinner's categories, and the
            // selection is left as is.
            final int position = categoryAdapter.getPosition(categoryId);
            if (position >= 0) {
                categorySpinner.setSelection(position);
            }
        }
    }

    public final void setPresetCategoryId(int presetCategoryId) {
        // Read in onCreateView and by the load task, so it must be set before the view is created.
        this.presetCategoryId = presetCategoryId;
    }

    public class ProductLoadTask extends AsyncTask {

        private final String TAG = ProductLoadTask.class.getSimpleName();

        private final Context context;
        private int categoryId;
        private List<ProductCategory> categories;
        private long startTime;

        public ProductLoadTask(final int currentProductCategory) {
            // The task must be constructed while the fragment is attached, since getActivity() is
            // dereferenced here.
            this.context = ProductListFragment.this.getActivity().getApplicationContext();
            categoryId = currentProductCategory;
        }

        @Override
        protected void onPreExecute() {
            // Hides the list and shows the progress view with the loading text until onPostExecute
            // decides what to show.
            ProductListFragment.this.productList.setVisibility(View.GONE);
            ProductListFragment.this.progressText.setText(R.string.progress_productlist_load);
            ProductListFragment.this.emptyView.setVisibility(View.VISIBLE);
            startTime = System.currentTimeMillis();
        }

        @Override
        protected Object doInBackground(final Object[] args) {

            if (!isCancelled()) {
                final List<ProductCategory> categories =
                        new CategoryRepository(context, DatabaseProvider.getInstance(context)).getCategories(-98, true);
                // Picks the requested category if it has products, otherwise the first category
                // with products, otherwise -98. Example with product counts [id 1: 0, id 2: 3, id
                // 3: 2] and a request for 3: id 1 is skipped, id 2 becomes the fallback, and id 3
                // matches and wins. A request for 1 yields 2, because id 1 has no products.
                int selectedCategoryId = -98;
                for (ProductCategory category : categories) {
                    if (category.getProductCount() > 0) {
                        if (category.getId() == categoryId) {
                            selectedCategoryId = categoryId;
                            break;
                        }
                        if (selectedCategoryId == -98) {
                            // uninitialized, set to first category having products
                            selectedCategoryId = category.getId();
                        }
                    }
                }
                // The adjusted ID replaces the requested one. onPostExecute compares it with the
                // fragment's selection and stores it if it differs.
                categoryId = selectedCategoryId;
                // Loads the grouped products for the chosen category, passing the preset category
                // as well.
                final LinkedHashMap<ProductCategory, List<Product>> result =
                        new CountLoader(context, DatabaseProvider.getInstance(context))
                                .loadCounts(categoryId, presetCategoryId);
                // Kept in the task field for the spinner, which is updated in onPostExecute.
                this.categories = categories;
                return result;
            }
            // Returns null on cancel. AsyncTask then calls onCancelled instead of onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The local named categories is the product map; this.categories below is the
            // spinner's category list.
            final LinkedHashMap<ProductCategory, List<Product>> categories = (LinkedHashMap<ProductCategory, List<Product>>) result;

            if (!isCancelled()) {
                // An empty result during a running sync shows the sync progress text instead of an
                // empty list. onProductSyncFinished reloads once the sync is done.
                if (categories.size() == 0 && ManifestSyncService.isRunning(ProductListFragment.this.mActivity)) {
                    ProductListFragment.this.productList.setVisibility(View.GONE);
                    ProductListFragment.this.progressText.setText(R.string.progress_productlist_sync);
                    ProductListFragment.this.emptyView.setVisibility(View.VISIBLE);
                } else {
                    ProductListFragment.this.showProductList();
                    // Cleared before the static helpers run, since they only append.
                    ProductListFragment.this.items.clear();

                    // With a preset, only that category is added and the adapter hides its header.
                    if (presetCategoryId != -1) {
                        ProductListAdapter.addProductsForCategory(ProductListFragment.this.items, categories, presetCategoryId);
                    } else {
                        ProductListAdapter.addProducts(ProductListFragment.this.items, categories);
                    }

                    ProductListFragment.this.productAdapter.notifyDataSetChanged();

                    // update the categories shown in the spinner
                    categoryGroup.setVisibility(this.categories.isEmpty() ? View.GONE : View.VISIBLE);
                    ProductListFragment.this.categories = this.categories;
                    categoryAdapter.setCategories(this.categories);
                    categoryAdapter.notifyDataSetChanged();
                    // Stores the category actually loaded when it differs from the requested one,
                    // so the next start asks for it directly.
                    if (selectedCategoryId != this.categoryId) {
                        selectedCategoryId = this.categoryId;
                        MobileShopPrefs.setInteger(context, MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, selectedCategoryId);
                    }
                    // Moves the spinner to the loaded category. onItemSelected then sees an
                    // unchanged ID and does not reload.
                    selectCategory(selectedCategoryId);

                    // The recorded hash, together with a non-empty items list, lets a later
                    // onCreateView skip the reload.
                    ProductListFragment.this.productHash = PrefsHelper.getString(ProductListFragment.this.getActivity(), MobileShopPrefKey.PRODUCT_HASH, "");

                }
            }
        }

    }

}
