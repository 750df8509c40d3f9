/*
 * Drives the product-configuration step of a ticket purchase. onCreate resolves a Product and an
 * optional starting TicketParameters from one of several argument kinds, and onCreateView builds
 * the form through BlockManager and FieldHandler. Every field change schedules a debounced price
 * request whose CartPriceResponse updates the price, the continue label and the field values. On
 * continue, preValidateProduct and validateProduct send the form as the cart item named by guid;
 * handleCartPriceResponse then moves on to login, customer data, payment list, a no-payment
 * message, the summary or a direct buy request. reloadState, cartPriceResponse and
 * cartPriceRequestBody are shared by these paths.
 */
package de.rendavia.mticket.buyticket.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.android.libesp.MobileShopSession;
import com.google.gson.JsonObject;
import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.BuyFlowFragment;
import de.rendavia.mticket.DialogBuilderFactory;
import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.FileResultListener;
import de.rendavia.mticket.PaymentAvailabilityChecker;
import de.rendavia.mticket.ProductMatcher;
import de.rendavia.mticket.RenteRoMobileShopRelationProduct;
import de.rendavia.mticket.RenteroLibraryBaseProduct;
import de.rendavia.mticket.RenteroLibraryProduct;
import de.rendavia.mticket.RenteroLibrarySimpleProduct;
import de.rendavia.mticket.TicketValidator;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.payment.PaymentUrls;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.purchase.LoginForPurchaseFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment2;
import de.rendavia.mticket.fragment.ticketlist.ValidTicketListFragment;
import de.rendavia.mticket.inspection.ProductCallbacks;
import de.rendavia.mticket.inspection.ReceiverRegistry;
import de.rendavia.mticket.inspection.TicketInspectionEvent;
import de.rendavia.mticket.model.FieldValues;
import de.rendavia.mticket.model.customer.BalanceInfo;
import de.rendavia.mticket.model.cart.CartPriceRequest;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.FavoriteProduct;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rendavia.mticket.model.product.ProductRelation;
import de.rendavia.mticket.model.product.ShopReference;
import de.rendavia.mticket.model.product.ShopTrackingData;
import de.rendavia.mticket.model.buy.BuyRequest;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.cart.ConfirmRequest;
import de.rendavia.mticket.request.product.ProfileUpdateRequest;
import de.rendavia.mticket.sale.SaleChecker;
import de.rendavia.mticket.productcache.ProductDao;
import de.rendavia.mticket.productcache.ProductMaintenance;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.ui.util.NotFoundErrorHandler;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rendavia.mticket.view.BlockManager;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldInfo;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.dateslider.DateSlider;
import de.rendavia.mticket.view.dateslider.DateSliderAdapter;
import de.rendavia.mticket.view.field.AmountField;
import de.rendavia.mticket.view.field.SelectionField;
import de.rendavia.ticketkauf.callback.AsyncCallbackHost;
import de.rendavia.ticketkauf.service.ServiceResponse;
import de.rentero.mobile.android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Lets the user configure a single product, shows its price and leads on to login, customer data,
 * payment or summary.
 */
public class ProductFragment extends BuyFlowFragment implements View.OnClickListener, ProductCallbacks, CartContextProvider, FileResultListener,
    SelectionField.ValueProvider, FieldItemView.FieldChangeListener, AsyncCallbackHost.ResultCallback {
    public static final String TAG = ProductFragment.class.getSimpleName();

    /**
     * Argument keys read in onCreate; the class-name prefix keeps them apart from the plain keys
     * such as "product_id", "favorite" and "origin" that are read from the same Bundle.
     */
    public static final String FAVOURITE_ID_KEY = ProductFragment.class.getName() + ".FAVOURITE_ID";
    public static final String GUID_KEY = ProductFragment.class.getName() + ".GUID";
    public static final String CART_PRODUCT_KEY = ProductFragment.class.getName() + ".CART_PRODUCT";
    public static final String PREFILL_LOCATION_KEY = ProductFragment.class.getName() + ".PREFILL_LOCATION";

    /**
     * Holds the same string as CART_PRODUCT_KEY but is used only in the saved-state Bundle, where
     * it stores a Parcelable. In the argument Bundle, CART_PRODUCT_KEY holds a JSON string or a
     * Parcelable, depending on the branch in onCreate.
     */
    private static final String CART_PRODUCT_STATE_KEY = ProductFragment.class.getName() + ".CART_PRODUCT";
    /**
     * QUICKBUY_TYPE_KEY stores nextStepRequestCode and QUICKBUY_CONTEXT_KEY stores the sub-flow
     * cartContext, so a login or customer-data step started from here can continue after the
     * fragment is recreated.
     */
    private static final String QUICKBUY_TYPE_KEY = ProductFragment.class.getName() + ".QUICKBUY_TYPE";
    private static final String QUICKBUY_CONTEXT_KEY = ProductFragment.class.getName() + ".QUICKBUY_CONTEXT";
    private static final String LOCAL_CHANGES_KEY = ProductFragment.class.getName() + ".LOCAL_CHANGES";

    /**
     * Drives the form, the navigation and the favorites. It is resolved in onCreate, replaced from
     * the product cache in onCreateView when a relation reference exists, or delivered by
     * loadRelationProduct.
     */
    private Product product;
    /**
     * Reply of loadRelationProduct. When its product is null, its layout blocks are shown as a
     * product group, and buildCartProduct takes relation parameters from it.
     */
    private ProductRelation productResponse;
    private FavoriteProduct favorite;
    /**
     * Set when the fragment was opened with a library product. It seeds the form for simple
     * products and is compared once, on the first price reply, against the backend's price and
     * currency.
     */
    private RenteroLibraryBaseProduct libraryProduct;

    private BlockManager fieldHandlerContainer;
    private FieldHandler fieldHandler;
    private Payment payment;
    private CartPriceResponse cartPriceResponse;
    /**
     * The price task currently running, or null. The reload runnable and validateProduct both
     * cancel it before starting another, and each task clears it in onReset only while it is still
     * the current one.
     */
    AbstractRequestTask<CartPriceResponse> cartPriceRequest;
    /**
     * Working copy of the cart request built by saveCartPriceRequest, with this guid's item
     * replaced by the latest form state. It is handed to login and to handleCartPriceResponse, and
     * set back to null after a successful step with request code 0.
     */
    private CartPriceRequest cartPriceRequestBody;
    /**
     * Error items from the last reply. They are kept so applyProductList can show them once fields
     * exist, and they are dropped in onDestroyView.
     */
    private List<BuyItem> productList;
    /**
     * True from the end of onCreateView until onDestroyView; scheduleReload and setLoading touch
     * the views only while it holds.
     */
    private boolean viewCreated = false;
    /**
     * Tri-state flag. Null means the preference has not been read yet. It becomes false once the
     * hint was shown, so the dialog appears at most once per fragment instance.
     */
    private Boolean showValidityHint = null;
    /**
     * Limits the library price and currency comparison in handleCartPriceAvailable to the first
     * reply.
     */
    private boolean firstPriceLoad = true;

    /**
     * 0 means no reload is pending or one has just started, 1 means a price reload is wanted, and
     * 2 means the last price request failed. Any non-zero value lets the runnable run, makes
     * onStart schedule a reload and keeps validateProduct from reusing the cached reply.
     */
    int reloadState = 0;
    /**
     * Bound to the looper of the thread that creates the fragment; it is used only to post
     * reloadRunnable with a 100 ms delay.
     */
    private Handler handler = new Handler();
    /**
     * Background price check. It sends the current form even when fields have errors, so the shown
     * price follows each change, and unlike validateProduct it never moves on to a next step.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the run when the fragment is hidden, nothing is pending, the form is not built
            // yet or the product cannot be sold. A skipped run is not retried until scheduleReload
            // posts it again.
            if(!isVisible() || reloadState==0 || fieldHandler == null || product == null || product.isUnsaleable()) {
                return;
            }
            // Only the newest form state matters, so a request still in flight is cancelled.
            if(cartPriceRequest!=null) {
                cartPriceRequest.cancel();
            }
            // Read before the item is built; the result decides the request's action code below.
            final boolean hasErrors = fieldHandler.hasErrors(false);
            final TicketParameters cartProd = buildCartProduct(false);
            if(cartProd != null) {
                // Rebuilds cartPriceRequestBody from the shared request without this guid's item
                // and then adds the fresh item, so the request carries the other cart items plus
                // the current form.
                saveCartPriceRequest();
                cartPriceRequestBody.getCart().putCartProduct(cartProd);

                reloadState = 0; // starting request
                // The UI shows the spinner instead of the price, and both buttons stay disabled
                // until handleCartPriceAvailable re-enables them.
                progressBar.setVisibility(View.VISIBLE);
                priceView.setVisibility(View.GONE);
                continueButton.setEnabled(false);
                quickBuyButton.setEnabled(false);
                if (!hasErrors) {
                    BackendManager.getInstance();
                    Backend.isLiveValidationEnabled();
                }

                // Example: a product that needs no authentication and whose form still has errors
                // gets -1; every other case gets 0, while validateProduct sends 1.
                int actionCode = !product.isNeedsAuthentication() && hasErrors ? -1 : 0;
                ConfirmRequest confirmRequest = new ConfirmRequest(mActivity, cartPriceRequestBody, actionCode);
                cartPriceRequest = new AbstractRequestTask<CartPriceResponse>(mActivity, mActivity, ProductFragment.this) {
                    @Override
                    protected void onSuccess(CartPriceResponse result) {
                        // Only the price, the labels and the field updates change here; a
                        // background check never navigates.
                        handleCartPriceAvailable(result);
                    }

                    @Override
                    protected void onReset() {
                        // An older, cancelled task may reset after a newer one has started. The
                        // identity check keeps it from clearing the newer task or hiding the newer
                        // task's spinner.
                        if(cartPriceRequest == this) {
                            cartPriceRequest = null;
                            progressBar.setVisibility(View.GONE);
                            priceView.setVisibility(View.VISIBLE);
                        }
                        super.onReset();
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                    }

                    @Override
                    protected void onFailure(ServiceResponse response) {
                        // Marks the failure, so validateProduct does not reuse the cached reply
                        // and onStart schedules a fresh request.
                        reloadState = 2;
                        super.onFailure(response);
                    }
                }.execute(confirmRequest);
            } else {
                LogCat.e(TAG, "preValidateProduct: message=" + cartProd);
            }
        }
    };

    /**
     * Set by the inspection callbacks; while it is true, preValidateProduct shows a dialog instead
     * of going on with the purchase.
     */
    private boolean ticketInspectionInProgress = false;
    /**
     * Raised while fields receive values from code, so onFieldChanged neither marks a local change
     * nor schedules a reload.
     */
    private boolean suppressChangeCallback = false;
    /**
     * Set when the login step returns successfully. For an anonymous user with only free tickets
     * in the cart, it lifts the login requirement in requiresAuthentication.
     */
    private boolean customerDataChanged = false;
    /**
     * Becomes true once the user edits a field of the built form. It stops onCreateView from
     * overwriting the form with the cart item or the library prefill, survives recreation, and is
     * reset after a successful step with request code 0.
     */
    private boolean localChanges = false;

    /** Set once {@link #showProduct(Product)} or {@link #showProductGroup(ProductRelation)} created the FieldHandler */
    private boolean fieldsInitialized = false;

    /** The cart already holds a CartProduct with this fragment's guid */
    private boolean cartChangedOnExisting = false;

    /** Request code of the step that follows the price check; kept across restarts */
    private int nextStepRequestCode;

    /**
     * Kept across view recreation. onDestroyView detaches the tree instead of dropping it, so
     * onCreateView returns the same tree with its fields.
     */
    private View rootView;
    private View navigationGroup;
    private ViewGroup productContainer;
    private ScrollView scrollView;
    TextView priceView;
    private Button continueButton;
    private Button quickBuyButton;
    private TextView quickBuyFeeText;
    private View emptyView;
    private TextView progressBigText;
    /**
     * Assigned only by showProduct and showProductGroup, not by onCreateView, so it stays null
     * until a form has been built.
     */
    ProgressBar progressBar;
    private NotFoundErrorHandler errorHandler;
    /**
     * Event name tracked when continue is pressed; updateProceedButton sets it together with the
     * button label.
     */
    private String proceedTrackingName;
    /**
     * Taken from the "origin" argument. The value "timetable" enables the validity hint of the
     * date slider, and getValue serves the same value to selection fields.
     */
    private String origin;
    /**
     * The relation-load task currently running; its onReset clears it only while it is still
     * current.
     */
    private AbstractRequestTask<ProductRelation> productRequest;

    private MobileShopAuthType authType; // Check if LoginType has changed: onStart()
    /**
     * Request code passed by the quick-buy button; handleCartPriceAvailable sets it to 0 on every
     * reply.
     */
    private int quickBuyStep;
    /**
     * Reference to a product that the shop resolves remotely. It is the key into the product cache
     * and the source of ref and path for tracking data, relation data and favorites.
     */
    private ShopReference relationProduct;
    private PaymentAvailabilityChecker requestHelper;
    private ReceiverRegistry registrar;
    /** CartContext of a sub-flow started from this fragment */
    private CartContext cartContext;
    /** The CartProduct this product fragment builds */
    private TicketParameters cartProduct;
    /**
     * Names this fragment's item inside the cart. Each lookup in requests and replies uses it, so
     * it is restored from saved state rather than generated again.
     */
    private String guid;

    public ProductFragment() {
        // required empty constructor
    }

    public ProductFragment(final CartContextProvider cartContextProvider) {
        super(cartContextProvider);
    }

    /**
     * Create an instance of ProductFragment
     *
     * @param providerCartContextFragment The responsible cart context provider for this sub-flow.
     * @param productId id of the product
     * @param guid      guid of the cart item
     */
    public ProductFragment(final CartContextProvider providerCartContextFragment, long productId, String guid) {
        super(providerCartContextFragment);
        initArguments().putLong("product_id", productId);
        initArguments().putString(GUID_KEY, guid);
    }

    /**
     * Opens a saved favorite. onCreate reads it back under the "favorite" key and starts the form
     * from the favorite's stored cart-item JSON.
     */
    public ProductFragment(final CartContextProvider providerCartContextFragment, FavoriteProduct favorite) {
        super(providerCartContextFragment);
        initArguments().putParcelable("favorite", favorite);
    }

    /**
     * Resolves what to show from the arguments in a fixed order: product id, favorite object,
     * favorite id, cart item, library product, library simple product, relation product with its
     * product, and finally a bare relation reference. The first key that is present wins.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        errorHandler = new NotFoundErrorHandler(getActivity(), getEosFragmentManager(), getConFragment());

        Bundle args = getArguments();
        // Saved state is applied first. The branches below seed cartProduct only when
        // savedInstanceState is null, so a restored form keeps the user's item.
        if(savedInstanceState!=null) {
            nextStepRequestCode = savedInstanceState.getInt(QUICKBUY_TYPE_KEY,0);
            cartContext = savedInstanceState.getParcelable(QUICKBUY_CONTEXT_KEY);
            cartProduct = savedInstanceState.getParcelable(CART_PRODUCT_STATE_KEY);
            localChanges = savedInstanceState.getBoolean(LOCAL_CHANGES_KEY);
        }

        if(args != null) {
            if(args.containsKey("origin")) {
                this.origin = args.getString("origin");
            }

            if(args.containsKey("product_id")) {
                long productId = args.getLong("product_id");

                if(savedInstanceState == null) {
                    // In this branch the cart item arrives as a JSON string, unlike the cart-item
                    // branch below, where it is a Parcelable.
                    String cartProduct = args.getString(CART_PRODUCT_KEY);
                    if(cartProduct != null) {
                        this.cartProduct = GsonProvider.getGson().fromJson(cartProduct, TicketParameters.class);
                    }
                }

                this.product = ProductDao.findProduct(getActivity().getApplicationContext(), productId);
                // Only this branch takes a guid from the arguments; every other branch leaves it
                // null for the restore-or-generate step below.
                this.guid = args.getString(GUID_KEY);
            }  else if(args.containsKey("favorite")) {
                this.favorite = args.getParcelable("favorite");

                // Ensure product data is available
                if(this.favorite != null && !this.favorite.isRelational()) {
                     product = ProductDao.findProduct(getActivity(),this.favorite.getProductId());
                }

                // The favorite's stored cart-item JSON becomes the starting state. For relational
                // favorites no product is looked up above.
                if(savedInstanceState == null) {
                    cartProduct = GsonProvider.getGson().fromJson(favorite.getCartProductJson(), TicketParameters.class);
                }
            } else if(args.getLong(FAVOURITE_ID_KEY, -1) != -1) {
                // A favorite id with no stored favorite leaves both favorite and product null.
                long favoriteId = args.getLong(FAVOURITE_ID_KEY, -1);

                this.favorite = new ProductMaintenance(getContext(), DatabaseProvider.getInstance(getContext())).getFavorite(favoriteId);

                if(this.favorite != null) {
                    if(savedInstanceState == null) {
                       // This branch reads the starting item from the JSON argument under
                       // CART_PRODUCT_KEY, not from the favorite's stored JSON.
                       cartProduct = GsonProvider.getGson().fromJson(args.getString(CART_PRODUCT_KEY), TicketParameters.class);
                    }

                    product = ProductDao.findProduct(getActivity(), this.favorite.getProductId());
                }
            } else if(args.getParcelable(CART_PRODUCT_KEY) != null) {
                TicketParameters cartProduct = args.getParcelable(CART_PRODUCT_KEY);

                // Relational items have no local product, so the lookup is made only for items
                // that are not relational.
                if(!cartProduct.isRelational()) {
                    product = ProductDao.findProduct(getActivity(), cartProduct.getProductId());
                }
                if(savedInstanceState == null) {
                    this.cartProduct = cartProduct;
                }
                // A new guid is generated below unless one is restored from saved state, so the
                // opened item is built as a separate cart entry.
                this.guid = null;
            } else if(args.getParcelable("de.rendavia.mticket.RenteroLibrary.PRODUCT") != null) {
                RenteroLibraryProduct libraryProduct = (RenteroLibraryProduct) args.getParcelable("de.rendavia.mticket.RenteroLibrary.PRODUCT");
                this.libraryProduct = libraryProduct;
                // ProductMatcher maps the library product onto a cached local product; the id map
                // it provides is needed to turn the library item into a cart item.
                ProductMatcher matcher = new ProductMatcher(mActivity, libraryProduct);

                if(matcher.hasMatch()) {
                    this.product = matcher.getMatchedProduct();

                    if(savedInstanceState == null) {
                        this.cartProduct = libraryProduct.getCartProduct(product.getProductId(),matcher.getProductIdMap());
                    }

                    this.showValidityHint = null;
                } else {
                    LogCat.e(TAG, "RenteroLibraryProduct \"" + libraryProduct.getProductIdentifier() + "\" is not a local product");
                }
            } else if(args.getParcelable("de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT") != null) {
                RenteroLibrarySimpleProduct simpleProd = (RenteroLibrarySimpleProduct) args.getParcelable("de.rendavia.mticket.RenteroLibrary.SIMPLE_PRODUCT");
                this.libraryProduct = simpleProd;
                // The simple product carries only an identifier. TicketValidator resolves both the
                // local product and a ticket whose cart item seeds the form.
                TicketValidator validator = new TicketValidator(mActivity, simpleProd.getIdentifier());
                if(validator.isValid()) {
                    this.product = validator.getProduct();

                    if(savedInstanceState == null) {
                        this.cartProduct = validator.getTicket().getCartProduct();
                    }

                    this.showValidityHint = null;
                } else {
                    LogCat.e(TAG, "RenteroLibrarySimpleProduct \"" + simpleProd.getIdentifier() + "\" is not a local product");
                }
            } else if(args.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT_PRODUCT") != null) {
                RenteRoMobileShopRelationProduct relationProduct = (RenteRoMobileShopRelationProduct) args.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT_PRODUCT");
                // Wrapped as a ShopReference, the key that onCreateView and loadRelationProduct
                // use for the product cache.
                this.relationProduct = new ShopReference(relationProduct);

                // The relation product already carries its product, keep it in the product cache.
                product = relationProduct.getProduct();
                getProductCache().put(this.relationProduct, product);
            } else if(args.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT") != null) {
                // Only the reference is known here; onCreateView takes the product from the cache
                // or starts loadRelationProduct.
                this.relationProduct = (ShopReference) args.getParcelable("de.rendavia.mticket.RenteroLibrary.RELATION_PRODUCT");
            } else {
                LogCat.e(TAG, TAG + " needs an Argument with key \"product_id\" which has a productId" +
                    " or or an Argument with the key \"de.rendavia.mticket.RenteroLibrary.PRODUCT\"" +
                    " which has a " + RenteroLibraryProduct.class.getSimpleName() + " object");
            }

            // Restore the guid or create a new one if none was given.
            if(this.guid == null) {
                // Example: a cart-item argument leaves guid null, so the first creation gets a new
                // random UUID and every later recreation reads that same value back under
                // GUID_KEY.
                if(savedInstanceState != null) {
                    this.guid = savedInstanceState.getString(GUID_KEY);
                } else {
                    this.guid = UUID.randomUUID().toString();
                }
            }

            // Remember the category of the selected product
            if(product != null && savedInstanceState == null) {
                // Done only on first creation; a category with zero products is not stored as the
                // selected one.
                ProductCategory productCategory = product.getLastCategory();
                if(productCategory != null && productCategory.getProductCount() > 0) {
                    MobileShopPrefs.setInteger(getContext(), MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, productCategory.getId());
                }
            }

        } else {
            LogCat.e(TAG, TAG + " needs an Argument with key \"product_id\" which has a productId" +
                " or or an Argument with the key \"de.rendavia.mticket.RenteroLibrary.PRODUCT\"" +
                " which has a " + RenteroLibraryProduct.class.getSimpleName() + " object");
        }

        // The product menu holds the favorite save and add actions that onPrepareOptionsMenu shows
        // or hides.
        setHasOptionsMenu(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BackendManager.getInstance();
            Backend.isTransitionAnimationEnabled();
        }

        requestHelper = new PaymentAvailabilityChecker(getContext());
    }

    /**
     * Inflates the product view once, restores the cart product and shows the price.
     */
    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup containerViewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutinflater, containerViewGroup, savedInstanceState);

        // Reuses the tree kept from an earlier view, so views are looked up only after a fresh
        // inflate. In edit mode (the layout preview) the tree is not stored.
        View rootView = this.rootView;
        if(rootView == null) {
            rootView = layoutinflater.inflate(R.layout.fragment_product, containerViewGroup, false);
            if(!rootView.isInEditMode()) {
                // store reference
                this.rootView = rootView;

                priceView = (TextView) rootView.findViewById(R.id.rentero_navigation_price);
                scrollView = (ScrollView) rootView.findViewById(R.id.rentero_product_parent_view);
                productContainer = (ViewGroup) rootView.findViewById(R.id.rentero_product_inflation_area);

                navigationGroup = rootView.findViewById(R.id.grp_navigation);
                quickBuyButton = (Button)rootView.findViewById(R.id.btn_quickbuy);
                quickBuyButton.setOnClickListener(this);
                continueButton = (Button) rootView.findViewById(R.id.btn_continue);
                continueButton.setOnClickListener(this);

                emptyView = rootView.findViewById(R.id.empty);
                progressBigText = (TextView) rootView.findViewById(R.id.rentero_progressbar_big_text);

                quickBuyFeeText = (TextView) rootView.findViewById(R.id.quickbuy_fee_text);
            }
        }

        // The shared cart request tells whether this guid is already in the cart; if it is, the
        // fragment edits that existing item.
        CartPriceRequest request = getCartPriceRequestBody();
        if(request != null) {
            TicketParameters params = request.getCart().getCartProduct(guid);
            cartChangedOnExisting = params != null;

            // Take over the cart item with this guid unless the user already changed fields here
            if(!localChanges && cartChangedOnExisting) {
                // The cart's item and the shared reply replace the local ones. For relational
                // items, the reference is rebuilt from the "ref" and "path" entries of the item's
                // relation data.
                cartProduct = params;
                cartPriceResponse = getCartPriceResponse();

                if(cartProduct.isRelational()){
                    relationProduct = new ShopReference((String) cartProduct.getRelationData().get("ref"), (String) cartProduct.getRelationData().get("path"));
                }
            }
        } else {
            cartChangedOnExisting = false;
        }

        // Relation:
        if(relationProduct != null) {
            // When a reference exists, the cache entry replaces product, even if onCreate has
            // already set one.
            product = (Product) getProductCache().get(relationProduct);
        }

        if(product != null) {
            emptyView.setVisibility(View.GONE);

            // The validity hint applies only when the fragment was opened from the timetable and
            // the product has validation date data.
            if("timetable".equals(origin) && product != null && product.getValidationDateJson() != null) {
                DateSlider slider = DateSlider.create(product.getValidationDateJson(), getContext());
                slider.setAdapter(new DateSliderAdapter(getActivity()));

                slider.build();

                if(showValidityHint == null) {
                    showValidityHint = PrefsHelper.getBoolean(getActivity().getApplicationContext(),
                        MobileShopPrefKey.SHOW_VALIDITY_HINT, true);
                }

                String selectedDate = slider.getSelectedUnit();
                int selectedDay = slider.getSelectedDay();
                int selectedTime = slider.getSelectedTime();

                // Example: unit "Tag" with day 0 and time 0 counts the same as "Sofort", so the
                // hint appears; unit "Tag" with day 1 does not show it.
                if(selectedDate != null && showValidityHint && product.hasInstantlyValidityHint()) {
                    if(selectedDate.equals("Sofort") ||
                        (selectedDate.equals("Tag") && selectedDay == 0 && selectedTime == 0)) {
                        DialogFactory.createBuilder(mActivity)
                            .setTitle(R.string.validity_hint_title).setMessage(product.getInstantlyValidityHint())
                            .setNegativeButton(R.string.validity_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The validity button turns the hint off for good through the
                                    // preference; the flag set below only suppresses it within
                                    // this fragment.
                                    PrefsHelper.setBoolean(getActivity().getApplicationContext(),
                                        MobileShopPrefKey.SHOW_VALIDITY_HINT, false);
                                }
                            })
                            .show();
                        showValidityHint = false;
                    }
                }
            }

            // The form is built once per fragment; a kept rootView keeps its FieldHandler.
            if(fieldHandler == null) {
                if (cartChangedOnExisting) {
                    suppressChangeCallback = true; // no callback while the fields get their initial data
                }

                if (product != null) {
                    showProduct(product);
                } else {
                    showProductGroup(productResponse);
                }

                suppressChangeCallback = false;
            }


            // Without a starting item an empty TicketParameters is used. Otherwise its values are
            // pushed into the fields with callbacks suppressed, so restoring is not counted as a
            // user edit and does not trigger a reload.
            if(cartProduct == null) {
                cartProduct = new TicketParameters();
            } else {
                suppressChangeCallback = true;
                populateFields(cartProduct);
                suppressChangeCallback = false;
            }

            // prefill fields from the library product unless the user changed them
            if(!localChanges && libraryProduct instanceof RenteroLibrarySimpleProduct){
                // The library prefill goes on top of the cart item, but only until the user edits
                // a field.
                populateFields(libraryProduct.getCartProduct(this.product.getProductId()));
            }

            // If loading the favorite into the form changed any field, the favorite is rewritten
            // with the current state at once.
            if(favorite != null && fieldHandler.hasChanged()) {
                saveFavorite(favorite);
            }

            CartPriceResponse cartPriceResponse = null;
            BigDecimal price = null;
            String currency = "";

            LogCat.v(TAG, "initPrice");
            // Price source order: first the cart context's reply, then this fragment's own reply
            // when its identity matches the current request or no request exists, and otherwise no
            // price.
            if(getCartPriceResponse() != null) {
                cartPriceResponse = getCartPriceResponse();
                LogCat.v(TAG, "initPrice using global getCartPriceResponse=" + cartPriceResponse);
            } else if(this.cartPriceResponse != null){
                // the stored response is only valid for the current request
                if(getCartPriceRequestBody() == null || this.cartPriceResponse.getIdentity().equals(getCartPriceRequestBody().getIdentity())) {
                    cartPriceResponse = this.cartPriceResponse;
                    LogCat.v(TAG, "initPrice using existing mTempCartPriceResponse=" + this.cartPriceResponse);
                } else {
                    LogCat.w(TAG, "initPrice existing mTempCartPriceResponse ist outdated=" + this.cartPriceResponse);
                }
            } else {
                LogCat.v(TAG, "initPrice non existing Response");
            }
            // Read Value from CartPriceResponse
            if(cartPriceResponse != null) {
                // Only this guid's item in the reply gives the price; when it is missing, an empty
                // price is shown.
                TicketParameters params = cartPriceResponse.getCart().getCartProduct(guid);
                if(params != null) {
                    price = params.getPrice();
                    currency = params.getCurrency();
                }
            }
            showPrice(price, currency);

            // Field state saved by onSaveInstanceState is restored last, on top of the values
            // applied above.
            if (savedInstanceState != null) {
                fieldHandler.restoreState(savedInstanceState);
            }
        } else if(relationProduct != null) {
            // The empty view with a loading text covers the form while the relation product is
            // fetched; the task's onReset hides it again.
            emptyView.setVisibility(View.VISIBLE);
            progressBigText.setText(R.string.progress_product_load);

            loadRelationProduct(this.relationProduct);
        } else {
            emptyView.setVisibility(View.GONE);
            LogCat.e(TAG, "onCreateView: product == null and relation == null");
        }

        updateNavigation(product);

        applyProductList();

        LogCat.v(TAG, "onCreateView mIsChangeOnExistingProduct=" + cartChangedOnExisting);
        // Continue starts enabled only when editing an item that is already in the cart; otherwise
        // it waits for the first price reply.
        continueButton.setEnabled(cartChangedOnExisting);

        // register listener after field restore
        this.viewCreated = true;
        return rootView;
    }

    /** Loads the product behind the relation product and shows it. */
    private void loadRelationProduct(final ShopReference relation) {
        // Sends the reference plus the current values of each field in the "customer" category as
        // a profile update. The reply either carries a concrete product, which is cached and
        // shown, or only layout blocks, which are shown as a product group.
        final ShopTrackingData shopTrackingData = new ShopTrackingData();
        shopTrackingData.setRef(relation.getRef());
        shopTrackingData.setPath(relation.getPath());

        if(fieldHandlerContainer != null){
            List<FieldItemView> customerFieldItem = fieldHandlerContainer.getFieldItemViews();
            Map<String,String> customerData = new HashMap<>();
            for(FieldItemView field: customerFieldItem){
                if("customer".equals(field.getInfo().getCategory())) {
                    customerData.put(field.getInfo().getName(), field.getFieldView().getValue());
                }
            }
            shopTrackingData.putCustomerData(customerData);
        }

        ProfileUpdateRequest profileUpdateRequest = new ProfileUpdateRequest(mActivity, shopTrackingData);

        // pre request state
        if(progressBar != null) {
            // Both price widgets are hidden while loading. They are null-checked because
            // progressBar is not assigned before a form is built.
            progressBar.setVisibility(View.GONE);
        }
        if(priceView != null) {
            priceView.setVisibility(View.GONE);
        }

        productRequest = new AbstractRequestTask<ProductRelation>(mActivity, mActivity, this) {
            @Override
            protected void onSuccess(ProductRelation response) {
                productResponse = response;
                product = response.getProduct();
                // The cache entry is written even when the reply's product is null.
                getProductCache().put(relation, product);

                if(product != null) {
                    if(priceView != null){
                        priceView.setVisibility(View.VISIBLE);
                    }

                    showProduct(product);
                    updateNavigation(product);
                } else {
                    // relation product
                    showProductGroup(productResponse);

                    if(productResponse == null){
                        navigationGroup.setVisibility(View.GONE);
                    } else {
                        navigationGroup.setVisibility(View.VISIBLE);
                        getConFragment();

                        // Example: a group with layout blocks labels continue for the relation
                        // product (6); a group without blocks uses the summary label (5).
                        int step = productResponse.getLayoutBlocks() != null ? 6 : 5;

                        updateProceedButton(step);

                        // A group has no price to wait for, so continue is enabled at once;
                        // onClick may then load the relation again while no concrete product
                        // exists.
                        continueButton.setVisibility(View.VISIBLE);
                        continueButton.setEnabled(true);
                        quickBuyButton.setVisibility(View.GONE);
                    }
                }

                // Menu visibility depends on product and relationProduct, so the menu is rebuilt.
                mActivity.invalidateOptionsMenu();
            }

            @Override
            protected void onReset() {
                // Same identity guard as for the price tasks; only the current task clears itself
                // and hides the empty view.
                if(productRequest == this) {
                    productRequest = null;
                    if(progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if(priceView != null) {
                        priceView.setVisibility(View.VISIBLE);
                    }

                    emptyView.setVisibility(View.GONE);
                }
                super.onReset();
            }
        }.execute(profileUpdateRequest);
    }

    /**
     * Replaces any existing form: clears the container, lays out the product's blocks and creates
     * a new FieldHandler on that layout with this fragment as callback. progressBar receives its
     * only assignments here and in showProductGroup.
     */
    private void showProduct(Product product) {
        productContainer.removeAllViews();

        fieldHandlerContainer = new BlockManager(this, productContainer, false);
        fieldHandlerContainer.setBlocks(product.getLayoutBlocks());
        fieldHandler = new FieldHandler(getActivity(), fieldHandlerContainer.getLayout(), product.getProductId(), this, this);
        fieldsInitialized = true;

        priceView = (TextView) rootView.findViewById(R.id.rentero_navigation_price);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
    }

    /**
     * Works like showProduct, but the layout blocks and the product id come from the relation
     * reply.
     */
    private void showProductGroup(ProductRelation productResponse) {
        productContainer.removeAllViews();

        fieldHandlerContainer = new BlockManager(this, productContainer, false);
        fieldHandlerContainer.setBlocks(productResponse.getLayoutBlocks());
        fieldHandler = new FieldHandler(getActivity(), fieldHandlerContainer.getLayout(), productResponse.getProductId(), this, this);
        fieldsInitialized = true;

        priceView = (TextView) rootView.findViewById(R.id.rentero_navigation_price);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
    }

    /**
     * Set the checked states in product fields representing cartProd details
     *
     * @param cartProd ticket product, must be in same format as rentero mobile shop product
     */
    private void populateFields(TicketParameters cartProd) {
        // The item is turned into a Gson JSON tree, which must be an object for the cast, and the
        // field handler takes its members as field values. Nothing happens before the form exists.
        if(cartProd != null && fieldHandler != null) {
            JsonObject cartProductJson = (JsonObject) GsonProvider.getGson().toJsonTree(cartProd);
            fieldHandler.setValues(cartProductJson);
        }
    }

    /**
     * Hides navigation for a missing or unsaleable product. Otherwise continue is labelled from
     * the shared reply when an existing cart item is being edited, and with the summary label
     * (step 5) in every other case; quick buy stays hidden here.
     */
    private void updateNavigation(Product product) {
        if(product == null || product.isUnsaleable()) {
            navigationGroup.setVisibility(View.GONE);
        } else {

            navigationGroup.setVisibility(View.VISIBLE);

            final CartContext context = getConFragment().getCartContext();

            int step = cartChangedOnExisting && context.getCartPriceResponse() != null ?
                getNextStep(0,context.getCartPriceResponse(), context) :
                5;

            updateProceedButton(step);

            continueButton.setVisibility(View.VISIBLE);
            quickBuyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // authType is null only on first start or after a successful step with code 0. onPause
        // stores the current login type, so a login or logout made elsewhere forces a reload on
        // the next start.
        if(this.authType == null) {
            this.authType = getCartAuthType();
        }

        // Reload if the login changed since the price was requested
        if(this.authType != null && this.authType != LoginHelper.getAuthType(getContext())) {
            reloadState = 1;
        }

        // A kept reply is reapplied only when it matches the current request's identity; otherwise
        // a reload is forced.
        if(this.cartPriceResponse != null) {
            // the stored response is only valid for the current request
            if(getCartPriceRequestBody() != null && !this.cartPriceResponse.getIdentity().equals(getCartPriceRequestBody().getIdentity())) {
                reloadState = 1;
                LogCat.w(TAG, "onStart mTempCartPriceResponse outdated");
            } else {
                LogCat.v(TAG, "onStart reusing mTempCartPriceResponse");
                handleCartPriceAvailable(this.cartPriceResponse);
            }
        }

        // Example: a first start without a reply schedules a request, while a return with a
        // matching reply and an unchanged login schedules nothing.
        if(reloadState != 0 || this.cartPriceResponse == null) {
            scheduleReload();
        }

        // Registered here and removed in onStop, so logo files that arrive while the fragment is
        // stopped are not handled.
        RenteroLibraryFacade.addResourceListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(fieldHandler != null) {
            fieldHandler.resume();
            // Permission requests from fields are issued only while resumed;
            // notifyFieldPermissionRequired defers them otherwise.
            requestRequiredPermissionsNow();
        }
        // Results that arrived while the fragment was not resumed were stored by onActivityResult
        // and are processed now.
        replayDeferredActivityResults();
    }

    @Override
    public void onPause() {
        if(fieldHandler != null) {
            fieldHandler.onPause();
        }

        this.authType = LoginHelper.getAuthType(getContext());

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // cartProduct is the last item built or loaded, so the form's starting point survives
        // recreation together with the guid it belongs to.
        outState.putParcelable(CART_PRODUCT_STATE_KEY, cartProduct);
        outState.putBoolean(LOCAL_CHANGES_KEY, localChanges);
        outState.putString(GUID_KEY, guid);

        outState.putInt(QUICKBUY_TYPE_KEY, nextStepRequestCode);
        outState.putParcelable(QUICKBUY_CONTEXT_KEY, cartContext);

        if(fieldHandler != null) {
            fieldHandler.saveState(outState);
        }
    }

    @Override
    public void onStop() {
        RenteroLibraryFacade.removeResourceListener(this);
        // Drops a pending debounced reload; onStart schedules one again if needed.
        handler.removeCallbacks(reloadRunnable);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The view tree is detached from its parent and kept for reuse; it is dropped only when
        // its parent is not a ViewManager.
        if(this.rootView != null) {
            viewCreated = false;
            ViewParent parent = rootView.getParent();
            if(parent instanceof ViewManager) {
                ((ViewManager) parent).removeView(rootView);
            } else {
                this.rootView = null;
            }
        }

        // A cancelled in-flight price request is marked for reload, so the next start asks again.
        if (cartPriceRequest != null) {
            cartPriceRequest.cancel();
            reloadState = 1;
        }

        // Errors go away with the view; a later reply sets them again.
        productList = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if(registrar != null) {
            registrar.unregister(getContext(), this);
        }

        if(this.fieldHandler != null) {
            this.fieldHandler.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while the fragment is not resumed are stored and replayed from
        // onResume, so no dialog or fragment is opened from a stopped fragment.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            return;
        }
        // Code 29 is the login-for-purchase step started in validateProduct. On success it returns
        // the request and reply it used, and the flow goes on with the step that was asked for
        // before login.
        if(requestCode == 29) {
            if(resultCode == Activity.RESULT_OK) {
                customerDataChanged = true;

                final CartPriceRequest confirmRequestOut = data.getParcelableExtra(LoginForPurchaseFragment.EXTRA_REQUEST);
                final CartPriceResponse confirmResponseIn = data.getParcelableExtra(LoginForPurchaseFragment.EXTRA_RESPONSE);

                handleCartPriceResponse(nextStepRequestCode, confirmRequestOut, confirmResponseIn);
            }
        } else if(requestCode == 28 && resultCode == Activity.RESULT_OK) {
            // we have been logged in successfully
            if(data != null && data.getExtras() != null) {
                // Code 28 is the customer-data step started in handleCartPriceResponse. A returned
                // username is stored, the old reply is dropped, and the same step is validated
                // again against fresh data.
                String username = data.getExtras().getString("customerUsername");
                if(username != null && username.length() > 0) {
                    LoginHelper.setUsername(getActivity(), username);
                }
            }
            cartPriceResponse = null;

            preValidateProduct(nextStepRequestCode);
        }
        // Each result, including 28 and 29, is also passed to the field handler, whose fields may
        // have started activities of their own.
        if(fieldHandler != null) {
            fieldHandler.onActivityResult(requestCode, resultCode, data);
        } else {
            LogCat.e(TAG, "onActivityResult: field handler is not initialized");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFieldActivityResult(FieldInfo fieldInfo, int requestCode, int resultCode, Intent data) {
        if(fieldHandler != null) {
            fieldHandler.onFieldActivityResult(fieldInfo, requestCode, resultCode, data);
        }
        super.onFieldActivityResult(fieldInfo, requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        BackendManager.getInstance();
        Backend.isFavoritesEnabled();

        // Favorites are offered only for concrete, saleable, storable products that are not
        // relational and were not opened through a relation reference.
        boolean allowFavorite = relationProduct == null &&
            product != null && !product.isUnsaleable() &&
            !"relational".equals(product.getMasterType()) &&
            product.isStorableAsFavorite();

        MenuItem favoriteSaveItem = menu.findItem(R.id.action_favorite_save);
        if(favoriteSaveItem != null) {
            // Save is only offered for an opened favorite
            favoriteSaveItem.setVisible(allowFavorite && favorite != null);
        }

        MenuItem favoriteAddItem = menu.findItem(R.id.action_favorite_add);
        if(favoriteAddItem != null) {
            favoriteAddItem.setVisible(allowFavorite);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        int id = item.getItemId();

        // Save overwrites the opened favorite, which the menu offers only when one exists; add
        // asks for a new name prefilled with the ticket name.
        if (id == R.id.action_favorite_save) {
            saveFavorite(favorite);
            showFavoriteSavedDialog(favorite.getName());
        } else if (id == R.id.action_favorite_add) {
            showSaveFavoriteDialog(product.getTicketName());
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * On click event for the navigationbuttons below the screen
     *
     * @param v the view on which was clicked
     */
    @Override
    public void onClick(View v) {
        // Quick buy validates with quickBuyStep as request code and continue with 0, which keeps
        // the flow on the shared cart context.
        switch (v.getId()) {
            case R.id.btn_quickbuy:
                preValidateProduct(this.quickBuyStep);
                TrackerRegistry.getInstance().trackButtonEvent("ticketConfiguration.quickCheckout");
                break;

            case R.id.btn_continue:
                TrackerRegistry.getInstance().trackButtonEvent(proceedTrackingName);

                // While only a product group is shown, continue may fetch the relation product
                // again instead of validating.
                if(cartProduct == null && productResponse.getProduct() == null) {
                    loadRelationProduct(relationProduct);
                } else {
                    preValidateProduct(0);
                }
                break;
            default:
                // Ignore
                break;
        }
    }

    /** Callback used by fields in this class to trigger a server-side price request */
    @Override
    public final void onFieldChanged(final FieldItemView item) {
        // Updates made from code are ignored. Changes made before the form is fully built still
        // schedule a reload but do not count as user edits.
        if (!suppressChangeCallback) {
            if(fieldsInitialized) {
                localChanges = true;
            }
            scheduleReload();
        }
    }

    @Override
    public void notifyFieldPermissionRequired(String permission) {
        super.notifyFieldPermissionRequired(permission);
        // The request is shown at once only while resumed; otherwise onResume issues it later.
        if(isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    /** Trigger reload runnable process if view is already assigned and delay execution by 100ms */
    private void scheduleReload() {
        // reloadState is raised even before the view exists, so the reload scheduled from onStart
        // still runs. Removing earlier posts collapses changes into one run: changes at 0, 40 and
        // 80 ms lead to a single run at about 180 ms.
        reloadState = 1;
        if(viewCreated) { // delay until view exists
            handler.removeCallbacks(reloadRunnable);
            handler.postDelayed(reloadRunnable, 100);
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Entering this step needs no login; requiresAuthentication decides that per next step.
        return false;
    }

    /**
     * Copies the current cart price request without this fragment's cart product
     */
    private void saveCartPriceRequest() {
        CartPriceRequest cartPriceRequest = getCartPriceRequestBody();

        BackendManager.getInstance();
        Backend.isCartEnabled();

        Parcel parcel = Parcel.obtain();
        // The Parcel is obtained only for this copy and recycled right after it. Each caller then
        // puts this guid's current item on top of the other cart items.
        cartPriceRequestBody = ParcelUtils.copy(parcel, cartPriceRequest, CartPriceRequest.class.getClassLoader());
        parcel.recycle();

        // The item with this guid is removed from the private copy only, after the copy is made.
        cartPriceRequestBody.getCart().removeCartProduct(guid);
    }

    /**
     * Check if product is valid for selected quantity and show messageBox when not
     */
    private void preValidateProduct(final int requestCode) {
        // The checks run in order and the first match wins: form not ready, ticket inspection,
        // field errors, errors from the last reply, no reply yet, an unaccepted similar purchase,
        // and otherwise plain validation.
        if(fieldHandler == null || product == null || product.isUnsaleable()) {
            LogCat.e(TAG, "preValidateProduct: not initialized: " + fieldHandler + " " + product + " " + (product == null ? "" : product.isUnsaleable()));
            return;
        }
        if(ticketInspectionInProgress) {
            DialogBuilderFactory.create(mActivity)
                .setMessage(R.string.dialog_ticket_inspection_in_progress_buy)
                .setTitle(R.string.dialog_ticket_inspection_in_progress_title).create().show();
        } else if(fieldHandler.hasErrors(true)) {
            UiUtils.scrollToFirstErrorField(fieldHandler, scrollView);
        } else if(getPaymentItems(cartPriceResponse).size() > 0) {
            // Errors reported by the last reply are shown on the fields and the view scrolls to
            // the first one; nothing is sent until a later reply replaces cartPriceResponse.
            setProductList(getPaymentItems(cartPriceResponse));

            UiUtils.scrollToFirstErrorField(fieldHandler, scrollView);
        }else if(this.cartPriceResponse == null) {
            // With no reply yet, validateProduct requests one and then moves on.
            validateProduct(buildCartProduct(false), requestCode);
        } else {
            TicketParameters p = this.cartPriceResponse.getCart().getCartProduct(guid);
            // A similar earlier purchase must be confirmed once; after acceptance the reply's item
            // is marked, so this check passes the next time.
            if(p.hasSimilarPurchase() && !p.isSimilarPurchaseAccepted()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_similar_purchase_title);
                builder.setMessage(R.string.dialog_similar_purchase_confirmation);
                builder.setNeutralButton(getActivity().getString(R.string.dialog_similar_purchase_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the cached reply's item and a newly built item are marked as
                        // accepted, and the new item is validated with the same request code.
                        cartPriceResponse.getCart().getCartProduct(guid).acceptSimilarPurchase();
                        TicketParameters cartProd = buildCartProduct(false);
                        cartProd.flagSimilarPurchase();
                        cartProd.acceptSimilarPurchase();
                        validateProduct(cartProd, requestCode);
                    }
                });
                builder.setPositiveButton(getActivity().getString(R.string.dialog_similar_purchase_show_existing), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean startedIntent = false;
                        // Start the ticket list of the library, it shows the similar purchase
                        Intent intent = RenteroLibraryFacade.getStoredIntent("de.rendavia.mticket.RenteroLibrary.TICKETLIST." + BackendManager.getInstance().getBackendKey());
                        if(intent != null) {
                            startedIntent = startIntentIfPossible(intent);
                        }

                        if(!startedIntent) {
                            // for MobileShop cases
                            Fragment targetFragment = getTargetFragment();
                            // If this fragment was opened from the valid-ticket list, going back
                            // shows that list; otherwise a new ticket list replaces the current
                            // fragment.
                            if(targetFragment instanceof ValidTicketListFragment) {
                                getEosFragmentManager().popBackStack();
                            } else {
                                TicketListFragment2 ticketListFragment = new TicketListFragment2();
                                getEosFragmentManager().replaceFragment(ticketListFragment, new Bundle(), TicketListFragment2.TAG);
                            }
                        }
                    }
                });
                // Closing the dialog leaves the form open, so the user can change the product.
                builder.setNegativeButton(getActivity().getString(R.string.dialog_similar_purchase_change_product), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // Below Android M the three buttons are stacked vertically and aligned right by
                // changing their parent layout, which works only after show() has created the
                // buttons.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    LinearLayout layout = (LinearLayout) dialog.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.RIGHT);
                }
            } else {
                validateProduct(buildCartProduct(false), requestCode);
            }
        }
    }

    /**
     * Perform CartPriceRequest asynchronously, which updates the requestData of the ConFragment.
     * On Success, the calculated price will be shown and the user is prompted for authentication,
     * payment and buy parameters as needed.
     *
     * @see #executeBuyRequest(de.rendavia.mticket.fragment.context.CartContextProvider, BuyRequest)
     */
    private void validateProduct(TicketParameters cartProduct, final int requestCode) {
        if(cartProduct != null) {
            saveCartPriceRequest();
            cartPriceRequestBody.getCart().putCartProduct(cartProduct);

            // Kept so the step can go on after login or after recreation.
            this.nextStepRequestCode = requestCode;

            // When login is needed, the login fragment gets the prepared request and reports back
            // with code 29; no price request is sent here.
            if(requiresAuthentication(requestCode)) {
                Fragment fragment = new LoginForPurchaseFragment(getConFragment(), cartPriceRequestBody);
                fragment.setTargetFragment(this, 29);
                getEosFragmentManager().addFragment(fragment, LoginForPurchaseFragment.TAG);
                return;
            } else if(cartPriceResponse != null && cartPriceRequest == null && reloadState == 0){
                // Use the already known response.
                handleCartPriceResponse(nextStepRequestCode, cartPriceRequestBody, cartPriceResponse);
            } else {
                // A fresh request is sent when there is no reply, when a request is running, or
                // when a reload is pending or has failed. Setting reloadState to 0 keeps the
                // debounced runnable from firing a duplicate.
                final CartPriceRequest requestBody = cartPriceRequestBody;
                // Cancel pending Cart Price Request
                if(cartPriceRequest != null) {
                    cartPriceRequest.cancel();
                }

                // Enforce a new CartPriceRequest
                reloadState = 0;

                // pre request state
                progressBar.setVisibility(View.VISIBLE);
                priceView.setVisibility(View.GONE);
                setLoading(true);

                // Action code 1 here, against -1 or 0 in the background check.
                ConfirmRequest cartPriceRequestData = new ConfirmRequest(getActivity(), requestBody, 1);
                cartPriceRequest = new AbstractRequestTask<CartPriceResponse>(getActivity(), mActivity, ProductFragment.this) {
                    @Override
                    protected void onSuccess(final CartPriceResponse result) {
                        // The reply updates price and labels first, then drives navigation with
                        // the request body it was sent with.
                        handleCartPriceAvailable(result);
                        handleCartPriceResponse(requestCode, requestBody, result);
                    }

                    @Override
                    protected void onReset() {
                        if(cartPriceRequest == this) {
                            cartPriceRequest = null;
                            setLoading(false);
                            progressBar.setVisibility(View.GONE);
                            priceView.setVisibility(View.VISIBLE);
                        }
                        super.onReset();
                    }

                    @Override
                    protected void onFailure(ServiceResponse response) {
                        reloadState = 2;
                        super.onFailure(response);
                    }
                }.execute(cartPriceRequestData);
            }
        } else {
            LogCat.w(TAG, "validateProduct: cartProd == null");
        }
    }

    /**
     * Starts a copy of the given intent with the backend key and a refresh flag added; it returns
     * false if the intent is null or no activity can handle it.
     */
    private boolean startIntentIfPossible(Intent intent) {
        boolean intentStarted = false;
        if(intent != null) {
            Intent intentExtended = new Intent(intent);
            intentExtended.putExtra("de.rendavia.mticket.RenteroLibrary.BACKEND", BackendManager.getInstance().getBackendKey());
            final String EXTRA_REFRESH="refreshTicketList";
            intentExtended.putExtra(EXTRA_REFRESH, true);

            try {
                startActivity(intentExtended);
                intentStarted = true;
            } catch(ActivityNotFoundException e) {
                LogCat.stackTrace(TAG, e);
            }
        }
        return intentStarted;
    }

    /**
     * Code 2 never needs login, NONE always does, and login types other than NONE and ANONYMOUS
     * never do. Example: an anonymous user with one paid ticket needs login; with only free
     * tickets, login is still needed unless customer data came back from the login step or the
     * anonymous type is "active_remember".
     */
    private boolean requiresAuthentication(final int nextStepRequestCode) {
        if(nextStepRequestCode == 2) {
            return false;
        }

        MobileShopAuthType authType = LoginHelper.getAuthType(getActivity());
        if(authType == MobileShopAuthType.NONE) {
            return true;
        }

        if(authType == MobileShopAuthType.ANONYMOUS) {
            if(cartPriceRequestBody != null) {
                boolean allFree = true;
                for(TicketParameters ticket : cartPriceRequestBody.getCart().getTickets()){
                    if(!ticket.isFree()){
                        allFree =false;
                        break;
                    }
                }
                if(!allFree){
                    return true;
                }
            }

            if(!customerDataChanged && !"active_remember".equals(AppSyncHelper.getAnonymousType(getActivity()))) {
                return true;
            }

        }

        return false;
    }

    /**
     * Decides from the CartPriceResponse which step follows:
     * 0 login, 1 customer data, 2 payment list, 3 no payment available, 4 summary, 5 no response yet
     */
    private int getNextStep(int requestCode, CartPriceResponse response, CartContext cartContext) {
        // Example: a reply is present, no login is needed, no customer data is required and the
        // context has no payment; the reply has payment methods but no default, so the result is
        // 2, the payment list.
        int nextStep;
        if(response == null) {
            nextStep = 5;
        } else if(requiresAuthentication(requestCode)) {
            nextStep = 0;
        } else if(response.requiresCustomerData()) {
            nextStep = 1;
        } else if(cartContext != null && cartContext.getPayment() != null) {
            nextStep = 4;
        } else if(!response.hasPaymentMethods()) {
            nextStep = 3;
        } else if(response.getDefaultPayment() == null) {
            nextStep = 2;
        } else {
            nextStep = 4;
        }
        return nextStep;
    }

    /**
     * A non-zero request code runs a sub-flow on a copy of the shared cart context, which is
     * stored in cartContext and served by this fragment as provider. Code 0 works on the shared
     * context directly.
     */
    private void handleCartPriceResponse(final int requestCode, final CartPriceRequest request, final CartPriceResponse response) {
        final CartContextProvider provider;
        final CartContext context;

        if(requestCode != 0) {
            context = getConFragment().getCartContext().copy();
            cartContext = context;
            provider = this;

            if(quickBuyStep == 2) {
                MobileShopSession.loginAnonymous(mActivity);
            }

            // The sub-flow context takes this fragment's payment, which may be null.
            context.setPayment(payment);
        } else {
            provider = getConFragment();
            context = getConFragment().getCartContext();
        }

        // Errors in the reply are shown on the fields, and navigation stops.
        if(response.hasErrors()) {
            setProductList(response.getErrors());
        } else {
            // reset context state on product change
            if(requestCode == 0) {
                // Once the shared context holds the reply, the local copies are cleared, so the
                // next view creation takes the item from the cart again.
                localChanges = false;
                cartPriceResponse = null;
                cartPriceRequestBody = null;
                authType = null;
            }

            context.setCartPriceResponse(response);
            context.setCartPriceRequestBody(request);
            context.setAuthType(LoginHelper.getAuthType(getContext()));

            int nextStep = getNextStep(requestCode, response, context);
            switch(nextStep) {
                case 1:
                    // The customer-data step gets the reply's balance and restrictions and reports
                    // back with code 28, which validates again.
                    BalanceInfo balanceInfo = new BalanceInfo(response.getBalance());
                    ArrayList restrictions = new ArrayList(response.getRestrictions());
                    Fragment fragment = new CustomerDataFragment(restrictions, balanceInfo);
                    fragment.setTargetFragment(this, 28);

                    mActivity.getEosFragmentManager().addFragment(fragment, CustomerDataFragment.TAG);
                    break;

                case 2:
                    startFragment(new PaymentListFragment(provider, false), PaymentListFragment.TAG);
                    break;

                case 3:
                    int missingPaymentsMessageId = R.string.rentero_msg_missing_payments;
                    // The TCONNECT login type gets a different message text.
                    if(MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.TCONNECT) {
                        missingPaymentsMessageId = R.string.rentero_msg_missing_payments_tconnect;
                    }
                    DialogFactory.createMessageBuilder(getContext(), missingPaymentsMessageId)
                        .setTitle(R.string.rentero_title_missing_payments)
                        .show();
                    break;

                case 4:
                    // A payment already chosen in the context is kept; otherwise the reply's
                    // default payment is used.
                    if(context.getPayment() == null) {
                        context.setPayment(response.getDefaultPayment());
                    }

                    if(requestCode == 0) {
                        showSummaryFragment();
                    } else {
                        // provider is this fragment here, so originContext is the copied sub-flow
                        // context.
                        CartContext originContext = provider.getCartContext();

                        // A free total goes to the summary anonymously, with this fragment's cart
                        // state taken from the sub-flow context. A paid total is bought directly
                        // with the context's cart, identity, items and payment id plus the payment
                        // URLs.
                        if(SaleChecker.isFree(originContext.getCartPriceResponse().getCart().getTotal().getAmount())) {
                            BackendManager.getInstance();
                            Backend.isAnonymousPurchaseEnabled();
                            setCartAuthType(MobileShopAuthType.ANONYMOUS);
                            setCartPriceRequestBody(originContext.getCartPriceRequestBody());
                            setCartPriceResponse(originContext.getCartPriceResponse());
                            setPayment(originContext.getPayment());

                            super.showSummaryFragment();
                        } else {
                            BuyRequest newBuyRequest = new BuyRequest();
                            newBuyRequest.setCart(originContext.getCartPriceRequestBody().getCart());
                            newBuyRequest.setIdentity(originContext.getCartPriceResponse().getIdentity());
                            newBuyRequest.setItems(originContext.getCartPriceResponse().getCart().getItems());
                            newBuyRequest.addPaymentParameter("id", originContext.getPayment().getId());

                            HashMap<String, String> paymethodExtensions = new HashMap<String, String>(2);
                            PaymentUrls.addPaymentUrls(mActivity, originContext.getPayment(), paymethodExtensions);
                            newBuyRequest.addPaymentParameters(paymethodExtensions);

                            executeBuyRequest(provider, newBuyRequest);
                        }
                    }
                    break;

                default:
                    LogCat.e(TAG, "handleCartValidityInfo: unknown nextStep=" + nextStep);
                    break;

            }
        }
    }

    /**
     * Asks for a name, prefilled with itemTitle. A name that is already stored is rejected with a
     * dialog whose button reopens this one with the rejected name.
     */
    private void showSaveFavoriteDialog(String itemTitle){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getActivity().getString(R.string.fav_prod_save_title));
        dialogBuilder.setMessage(getActivity().getString(R.string.fav_prod_save_text));

        final EditText input = new EditText(getActivity());
        input.setText(itemTitle);
        dialogBuilder.setView(input);

        dialogBuilder.setPositiveButton(getActivity().getString(R.string.dialog_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(getActivity() != null) {
                    final String favoriteName = input.getText().toString();

                    boolean saved = false;
                    ProductMaintenance productMaintenance = new ProductMaintenance(getActivity(), DatabaseProvider.getInstance(getActivity()));
                    // check if product with the same name already exists

                     if(!productMaintenance.containsName(favoriteName)) {
                        FavoriteProduct favoriteProduct = new FavoriteProduct();
                        favoriteProduct.setName(favoriteName);
                        favoriteProduct.setBackendId(BackendManager.getInstance().getBackendKey());
                        favoriteProduct.setProductId(product.getProductId());

                        // The favorite stores the form both as a cart item and as raw field
                        // values, both built with the favorite flag set.
                        TicketParameters cartProduct = buildCartProduct(true);
                        FieldValues fieldValues = fieldHandler.getFieldValues(true);

                        favoriteProduct.setCartProductJson(GsonProvider.getGson().toJson(cartProduct));
                        favoriteProduct.setFieldValuesJson(GsonProvider.getGson().toJson(fieldValues));

                        // Relational products also keep the reference path and ref, so the
                        // favorite can be resolved again.
                        if ("relational".equals(product.getMasterType())) {
                            favoriteProduct.setRelationPath(relationProduct.getPath());
                            favoriteProduct.setRelationRef(relationProduct.getRef());
                        }

                        productMaintenance.save(favoriteProduct);
                        ProductMaintenance.notifyChanged(getContext());
                        saved = true;
                    }

                    if(saved){
                        dialog.dismiss();
                        showFavoriteSavedDialog(favoriteName);
                    } else {
                        AlertDialog.Builder existingFavDialogBuilder = new AlertDialog.Builder(getActivity());
                        existingFavDialogBuilder.setTitle(R.string.fav_prod_name_exists_title)
                            .setMessage(ProductFragment.this.getString(R.string.fav_prod_name_exists, favoriteName))
                            .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showSaveFavoriteDialog(favoriteName);
                                }
                            });
                        existingFavDialogBuilder.show();
                    }
                } else {
                    // Without an activity, the dialog is only closed.
                    dialog.dismiss();
                }
            }
        });

        dialogBuilder.setNegativeButton(getActivity().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final Dialog dialog = dialogBuilder.create();
        // The soft keyboard is forced visible whenever the name field gains focus.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
        UiUtils.focusAndMoveCursorToEnd(input);
    }

    private void showFavoriteSavedDialog(String favoriteNaming){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.favorite_dialog_saved_successful_title)
            .setMessage(getString(R.string.favorite_dialog_saved_successful_msg, favoriteNaming))
            .setPositiveButton(R.string.dialog_set, null);
        dialogBuilder.show();
    }

    /**
     * Saves current state of its data as a favorite object
     *
     * @param oldFavorite - previously saved state of this favorite.
     */
    private void saveFavorite(FavoriteProduct oldFavorite) {
        // Writes a new record that carries the old id, backend, name and product id together with
        // the current form state as cart-item and field-value JSON.
        FavoriteProduct newFavorite = new FavoriteProduct();
        newFavorite.setId(oldFavorite.getId());

        newFavorite.setBackendId(oldFavorite.getBackendId());
        newFavorite.setName(oldFavorite.getName());
        newFavorite.setProductId(oldFavorite.getProductId());

        TicketParameters cartProduct = buildCartProduct(true);
        FieldValues fieldValues = fieldHandler.getFieldValues(true);
        newFavorite.setCartProductJson(GsonProvider.getGson().toJson(cartProduct));
        newFavorite.setFieldValuesJson(GsonProvider.getGson().toJson(fieldValues));

        if ("relational".equals(product.getMasterType())) {
            newFavorite.setRelationPath(relationProduct.getPath());
            newFavorite.setRelationRef(relationProduct.getRef());
        }

        ProductMaintenance maintenance = new ProductMaintenance(getActivity(), DatabaseProvider.getInstance(getActivity()));
        maintenance.save(newFavorite);
        ProductMaintenance.notifyChanged(getContext());
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();

        // Clears navigation settings from earlier steps before setting this step's title.
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.headline_product);
    }

    @Override
    protected void onContactDataReceived(HashMap<String, String> customerInfo) {
        // Contact data goes only into fields of the "customer" category.
        JsonObject customerData = GsonProvider.getGson().toJsonTree(customerInfo).getAsJsonObject();
        fieldHandler.setValues(customerData, "customer");
    }

    /**
     * Writes the form into a JSON object and maps it to a TicketParameters that carries this guid,
     * with the product's params as payload. The result is stored in cartProduct, so when no form
     * exists both the return value and cartProduct become null.
     */
    public final TicketParameters buildCartProduct(final boolean favorite) {
        TicketParameters cartProduct = null;
        if(fieldHandler != null) {
            JsonObject payload = new JsonObject();
            fieldHandler.writeValues(payload, false, favorite);

            cartProduct = GsonProvider.getGson().fromJson(payload, TicketParameters.class);
            cartProduct.setGuid(this.guid);
            cartProduct.setPayload(product.getParams());

            // Relational and background-system products carry relation data: the relation reply's
            // product params when a reply exists, otherwise a new map holding the reference's ref
            // and path.
            if ("relational".equals(product.getMasterType()) || "background_system".equals(product.getMasterType())) {
                HashMap<String, String> relation = productResponse != null ? productResponse.getProduct().getParams() : new HashMap<String, String>();

                if(productResponse == null) {
                    relation.put("ref", this.relationProduct.getRef());
                    relation.put("path", this.relationProduct.getPath());
                }

                cartProduct.setRelationData(relation);
            }
        }

        this.cartProduct = cartProduct;

        return cartProduct;
    }

    /**
     * Update ProductFragment when price for a product is available
     */
    private void handleCartPriceAvailable(CartPriceResponse cartPriceResponse) {
        // Stores the reply, re-enables both buttons, shows this guid's price, applies field
        // updates sent by the server, sets quick buy to step 0 and relabels continue from the next
        // step.
        continueButton.setEnabled(true);
        quickBuyButton.setEnabled(true);

        this.cartPriceResponse = cartPriceResponse;

        TicketParameters cartProduct = cartPriceResponse.getCart().getCartProduct(guid);

        if(cartProduct != null) {
            showPrice(cartProduct.getPrice(), cartProduct.getCurrency());

            // Compare price and currency with the library product on first load
            if(firstPriceLoad && !cartProduct.hasErrors() && libraryProduct != null) {
                boolean errorShown = false;
                // Example: a library price of 2.50 against a backend price of 2.80 gives compareTo
                // -1, so the price dialog appears and the currency check is skipped; an equal or
                // lower backend price passes.
                if(libraryProduct.hasPrice() && libraryProduct.getPrice().compareTo(cartProduct.getPrice())==-1) {
                    DialogFactory.createBuilder(getActivity())
                        .setTitle(R.string.error_price_dismatch_title)
                        .setMessage(R.string.error_price_dismatch).show();
                    errorShown = true;
                }
                Currency backendCurrency = Currency.getInstance(cartProduct.getCurrency());
                if(!errorShown && libraryProduct.hasCurrency() && !libraryProduct.getCurrency().equals(backendCurrency)) {
                    DialogFactory.createBuilder(getActivity())
                        .setTitle(R.string.error_currency_dismatch_title)
                        .setMessage(R.string.error_currency_dismatch).show();
                }
            }

            if(null != this.fieldHandler && cartProduct.hasFieldUpdates()){
                this.fieldHandler.setValues(cartProduct.getFieldUpdates());
            }

            this.quickBuyStep = 0;

            BackendManager.getInstance();
            Backend.isQuickbuyEnabled();
            LogCat.i(TAG, "isAnonQuickbuyAvailable: quickbuy feature not enabled");
            BackendManager.getInstance();
            Backend.isQuickbuyEnabled();
            LogCat.i(TAG, "isQuickbuyAvailable: quickbuy feature not enabled");

            // A visible quick-buy button stays visible but disabled; otherwise it is removed from
            // the layout.
            if(quickBuyButton.getVisibility() == View.VISIBLE) {
                quickBuyButton.setEnabled(false);
            } else {
                quickBuyButton.setVisibility(View.GONE);
            }

            // quickBuyStep is 0 at this point, so the label reflects the shared cart context.
            int step = getNextStep(quickBuyStep, cartPriceResponse, getConFragment().getCartContext());
            updateProceedButton(step);

            // Amount fields show the currency symbol from the reply whenever one is given.
            if(cartProduct.hasCurrencySymbol()) {
                String symbol = cartProduct.getCurrencySymbol();

                for(Object amountField : fieldHandler.getFieldsOfType(AmountField.class)) {
                    ((AmountField) amountField).setCurrencySymbol(symbol);
                }
            }
        } else {
            LogCat.w(TAG, "onCartPriceAvailable: cartProd is null for guid:" + guid);
        }

        // Cleared even when this guid was missing from the reply, so the library comparison never
        // runs on a later reply.
        firstPriceLoad = false;
    }

    /**
     * Maps a step from getNextStep, or 6 for a relation group, to the continue label and tracking
     * name; steps 3 to 5 share the summary label.
     */
    private void updateProceedButton(final int nextStep) {
        switch(nextStep) {
            case 0:
                this.continueButton.setText(R.string.button_proceed_login);
                this.proceedTrackingName = "ticketConfiguration.login";
                break;
            case 1:
                this.continueButton.setText(R.string.button_proceed_customer_data);
                this.proceedTrackingName = "ticketConfiguration.personalData";
                break;
            case 2:
                this.continueButton.setText(R.string.button_proceed_payment_list);
                this.proceedTrackingName = "ticketConfiguration.paymentList";
                break;
            case 3:
            case 4:
            case 5:
                BackendManager.getInstance();
                Backend.isCartEnabled();
                this.continueButton.setText(R.string.button_proceed_summary_no_cart);
                this.proceedTrackingName = "ticketConfiguration.summary";
                break;
            case 6:
                this.continueButton.setText(R.string.button_proceed_relation_product);
                this.proceedTrackingName = "ticketConfiguration.summary";
                break;

            default:
                LogCat.w(TAG, "updateProceedButton: unknown nextStep=" + nextStep);
                break;
        }
    }

    @Override
    protected void onContactDataReceivedPlaceholderGuard() {
    }

    /** Collects the errors of the response and of this fragment's cart product */
    private List<BuyItem> getPaymentItems(CartPriceResponse response) {
        // Example: a reply with one cart-level error and two errors on this guid's item yields
        // three items, while a null reply yields an empty list.
        List<BuyItem> items = new ArrayList<>();
        if(response != null) {
            if(response.hasErrors()) {
                items.addAll(response.getErrors());
            }
            TicketParameters params = response.getCart().getCartProduct(guid);
            if(params != null && params.hasErrors()) {
                items.addAll(params.getErrors());
            }
        }
        return items;
    }

    @Override
    public void onErrorOccured(HttpResponseStatus status) {
        // Not-found statuses are handled by this fragment's handler; every other status goes to
        // the activity.
        if(!errorHandler.handleNotFound(status)) {
            mActivity.onErrorOccured(status);
        }
    }

    /**
     * The price text always appears, with an empty price part when amount is null. The continue
     * button's description becomes the continue label alone, or, with a price, the continue label,
     * " - " and the full price text.
     */
    private void showPrice(BigDecimal amountValue, String currency) {
        int bottomContentDescId = R.string.button_continue;

        String priceCurrency="";
        if(amountValue != null) {
            priceCurrency = PriceFormatter.format(amountValue, currency);
        }
        StringBuilder text = new StringBuilder();
        text.append(getString(R.string.price, priceCurrency));
        priceView.setText(text);
        priceView.setVisibility(View.VISIBLE);

        // Set ContentDescription for navigation buttons
        if(amountValue == null) {
            text.setLength(0);
            text.append(getString(bottomContentDescId));
        } else {
            text.insert(0, " - ");
            text.insert(0, getString(bottomContentDescId));
        }

        continueButton.setContentDescription(text);
    }

    /**
     * The buttons are touched only while the view exists; navigation actions and blocks follow the
     * flag whenever they are present.
     */
    public final void setLoading(boolean loading) {
        if(viewCreated) {
            continueButton.setEnabled(!loading);
            quickBuyButton.setEnabled(!loading);
        }
        if(getNavigationController() != null) {
            getNavigationController().setActionEnabled(!loading);
        }

        if(fieldHandlerContainer != null) {
            fieldHandlerContainer.setLoading(loading);
        }
    }

    /** Shows the product the shop sent instead of the current one (after a purchase reply). */
    public final void setProduct(Product product) {
        // The form is rebuilt at once only if the container exists; otherwise only the field
        // changes.
        this.product = product;
        if (productContainer != null) {
            showProduct(product);
        }
    }

    public final void setProductList(List<BuyItem> productList) {
        // Loading ends, and the errors are shown on the fields, or kept until the fields exist.
        setLoading(false);
        this.productList = productList;

        applyProductList();
    }

    private void applyProductList() {
        if(this.productList != null && this.fieldHandler != null){
            this.fieldHandler.showErrors(productList);
        }
    }

    @Override
    public final CartContext getCartContext() {
        // The sub-flow context; it stays null until handleCartPriceResponse runs with a non-zero
        // code or saved state restores one.
        return cartContext;
    }

    @Override
    public final void clear() {
        cartContext.clearData();
    }

    @Override
    public final Fragment getFragment() {
        return this;
    }

    // The origin is the value of the form's origin field (SelectionField.ValueProvider).
    @Override
    public final String getValue() {
        return origin;
    }

    // No purchase may be started while a ticket inspection is running
    @Override
    public void onTicketInspectionInProgress(TicketInspectionEvent evt) {
        ticketInspectionInProgress = true;
    }

    @Override
    public void onTicketInspectionFinished() {
        ticketInspectionInProgress = false;
    }

    @Override
    protected void onPreRequest() {
        super.onPreRequest();
        // Each request of the base class disables the buttons and blocks until onPostRequest.
        setLoading(true);
    }

    @Override
    protected void onPostRequest() {
        super.onPostRequest();
        setLoading(false);
    }

    @Override
    public final void onFileReady(Resource resource, File file) {
        // Only the file of the current payment's logo is used. It is decoded, scaled to fit the
        // icon bounds while keeping its aspect ratio, and set as the quick-buy button's right
        // drawable.
        if(payment == null) {
            return;
        }

        String resId = payment.getLogoKey();
        if(resId != null && resId.equals(resource.getIdentifier())) {
            final Drawable icon;
            if(resId != null) {
                InputStream resStream = RenteroLibraryFacade.openResourceStream(getActivity(), resId);
                Drawable resIcon = null;

                if(resStream != null) {
                    try {
                        resIcon = Drawable.createFromStream(resStream, null);
                    } finally {
                        try {
                            resStream.close();
                        } catch(IOException e) {
                            LogCat.stackTrace(TAG, e);
                        }
                    }
                }

                if(resIcon != null) {
                    int iconW = resIcon.getIntrinsicWidth();
                    int iconH = resIcon.getIntrinsicHeight();

                    float iconMaxW = getResources().getDimensionPixelSize(R.dimen.rentero_payment_button_icon_bounds_width);
                    float iconMaxH = getResources().getDimensionPixelSize(R.dimen.rentero_payment_button_icon_bounds_height);

                    // Example: bounds of 96×48 px and a 200×50 px logo give scales of 0.48 and
                    // 0.96; the smaller one, 0.48, yields a 96×24 px icon.
                    float scaleW = iconMaxW / iconW;
                    float scaleH = iconMaxH / iconH;
                    float scaleIcon = Math.min(scaleW, scaleH);

                    resIcon.setBounds(0, 0, (int) (iconW * scaleIcon), (int) (iconH * scaleIcon));
                }

                icon = resIcon;
            } else {
                icon = null;
            }

            quickBuyButton.setCompoundDrawables(null, null, icon, null);
        }
    }

    @Override
    public final void onError() { }

}
