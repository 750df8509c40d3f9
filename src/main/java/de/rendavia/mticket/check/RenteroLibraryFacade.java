package de.rendavia.mticket.check;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieSyncManager;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.android.libesp.OnSessionChangedListener;
import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.FileResultListener;
import de.rendavia.mticket.RenteRoMobileShopRelationData;
import de.rendavia.mticket.RenteRoMobileShopRelationProduct;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryLoginEventListener;
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;
import de.rendavia.mticket.RenteroLibraryRelationProductRequestCallback;
import de.rendavia.mticket.RenteroLibraryTicketDownloadEventListener;
import de.rendavia.mticket.RenteroLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.storage.log.ActionLogger;
import de.rendavia.mticket.resource.ResourceDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.login.TicketSyncLoginFragment;
import de.rendavia.mticket.fragment.passwordchange.PasswordChangeFragment;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment2;
import de.rendavia.mticket.image.ImageLoader;
import de.rendavia.mticket.model.product.ProductRelation;
import de.rendavia.mticket.model.product.ShopReference;
import de.rendavia.mticket.model.product.ShopTrackingData;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.product.ProfileUpdateRequest;
import de.rendavia.mticket.receiver.ConnectivityChangeReceiver;
import de.rendavia.mticket.services.BaseResultReceiver;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.services.widget.AppWidgetUpdateService;
import de.rendavia.mticket.services.widget.BaseAppWidgetProvider;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.ui.util.ResourceUtils;
import de.rendavia.ticketkauf.service.ServiceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Static entry point of the library. All state is process-wide, and initialize performs the
 * one-time setup that the other entry points depend on.
 */
public class RenteroLibraryFacade {
    private static final String logTag = RenteroLibraryFacade.class.getSimpleName();

    public static boolean enabled;

    /**
     * Listener sets reject duplicates and iterate over snapshots, so registering or removing
     * listeners during a notification is allowed.
     */
    private static CopyOnWriteArraySet<RenteroLibraryLoginEventListener> loginListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<FileResultListener> resourceListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<RenteroLibraryProductSyncEventListener> productSyncListeners = new CopyOnWriteArraySet<>();

    private static CopyOnWriteArraySet<RenteroLibraryPurchaseEventListener> purchaseListeners = new CopyOnWriteArraySet<>();

    private static CopyOnWriteArraySet<RenteroLibraryTicketSyncEventListener2> ticketSyncListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<RenteroLibraryTicketDownloadEventListener> ticketDownloadListeners = new CopyOnWriteArraySet<>();

    /**
     * Callbacks queued by loadResource while the resource service is busy.
     * ResourceBroadcastReceiver empties matching entries.
     */
    private static ArrayList<ResourceCallback> pendingResourceCallbacks = new ArrayList<>();

    private static boolean productSyncCompleted = false;
    private static boolean ticketSyncCompleted = false;
    private static boolean initialized = false;

    private static final Bundle sharedExtras = new Bundle();

    private static ActionLogger actionLogger;

    public static void initialize(Context applicationContext) {
        if (!initialized) {
            // Only the application context is kept, because the receivers and the LogoutListener
            // registered here live for the whole process and must not hold on to an activity
            // passed in by the caller.
            Context context = applicationContext.getApplicationContext();
            try {
                Class.forName("android.os.AsyncTask"); // Make sure the AsyncTask class is loaded
            } catch (ClassNotFoundException e) {
                // ignore
            }
            CookieSyncManager.createInstance(context);
            TrackerRegistry.init(context);

            LoginHelper.setOnSessionChangedListener(sessionListener);

            // Load backends
            BackendManager.init(context);

            ImageLoader.init(context);

            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ResourceService.ACTION_FINISHED);
            filter.addAction(ResourceService.ACTION_FILE_LOADED);
            // Registered only once per process, because of the initialized guard. This receiver
            // completes the callbacks queued by loadResource and notifies the resource listeners.
            manager.registerReceiver(new ResourceBroadcastReceiver(), filter);
            // One receiver for the process: it starts the log upload when the network returns.
            context.registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            actionLogger = new ActionLogger(context, DatabaseProvider.getInstance(context));
            // The flag is set before the widget and login setup below, so any nested call to
            // initialize from there returns at once instead of registering everything twice.
            initialized = true;

            BaseAppWidgetProvider.init(context);
            // Also added only once per process, so logging out clears user data exactly once per
            // session event.
            addLoginListener(new LogoutListener(context));
        }
    }

    /**
     * Open the ticketkauf library.
     *
     * @param activity The parent activity launching the ticket kauf library.
     * @param data The data which is transmitted to the ticket kauf library
     * @param addExitListener if false, the library activity is started without back listener
     * @return the request code the library activity was started with, or 0 if the data was
     *         forwarded to an already open library activity
     */
    public static int openLibrary(Activity activity, Bundle data, boolean addExitListener) {
        int requestCode = 0;
        // Writes into the caller's bundle, so the caller's own data gains this entry and any
        // earlier "origin" value is replaced.
        data.putString("origin", "timetable");
        if (activity instanceof RenteroActivity) {
            RenteroActivity renteroActivity = (RenteroActivity) activity;
            // Activity was already open -> forward data
            routeAction(renteroActivity, data, false);
        } else {
            // If activity is not an RenteroActivity open libray first
            Intent intent = new Intent(activity, RenteroActivity.class);
            // The whole bundle travels nested under this single key, not as top-level extras of
            // the intent.
            intent.putExtra("de.rendavia.mticket.RenteroLibrary.DATA", data);
            if (!addExitListener) {
                intent.putExtra(RenteroActivity.EXTRA_NO_BACK_LISTENER, true);
            }
            activity.startActivityForResult(intent, RenteroLibrary.LIBRARY_REQUEST_CODE);
            // The same code is returned so the caller can match the result in onActivityResult.
            // The forwarding branch returns 0 instead.
            requestCode = RenteroLibrary.LIBRARY_REQUEST_CODE;
        }
        return requestCode;
    }

    public static void routeAction(RenteroActivity activity, Bundle data, boolean enterTab) {
        RenteroLibrary.LibraryAction action = (RenteroLibrary.LibraryAction) data.getSerializable("de.rendavia.mticket.RenteroLibrary.ACTION");
        if (enterTab) {
            // Display the intial view
            RenteroLibrary.LibraryAction tabEnterAction  = (RenteroLibrary.LibraryAction) data.getSerializable("de.rendavia.mticket.RenteroLibrary.TAB_ENTER_ACTION");
            // With no tab action, or with the generic ENTER_TAB, the ticket list is used as the
            // initial view.
            if (tabEnterAction == null || tabEnterAction == RenteroLibrary.LibraryAction.ENTER_TAB) {
                BackendManager.getInstance();
                Backend.hasFeatureDashboard();
                tabEnterAction = RenteroLibrary.LibraryAction.SHOW_TICKET_LIST_SCREEN;
            }
            // When the tab screen and the requested action are the same, it is shown once, by the
            // action call below. Otherwise forwardToFragment would clear the back stack and show
            // the same screen twice.
            if (tabEnterAction != action) {
                forwardToFragment(activity, data, tabEnterAction);
            }
        }

        if (action != null) {
            forwardToFragment(activity, data, action);
        }
    }

    private static void forwardToFragment(RenteroActivity activity, Bundle data, RenteroLibrary.LibraryAction action) {
        EosFragmentManager mgr = activity.getEosFragmentManager();
        // The back stack is cleared before every screen change, including both calls routeAction
        // can make for a single request.
        mgr.clearBackStack();

        // A switch on a null enum throws NullPointerException. routeAction never passes null:
        // tabEnterAction is replaced by a default when null, and action is checked before it is
        // forwarded.
        switch (action) {
            case SHOW_PRODUCT_SCREEN:
                ProductFragment productFragment = new ProductFragment(activity.getContextFragment());
                mgr.showFragment(productFragment, data, ProductFragment.TAG);
                break;
            case SHOW_INFO_SCREEN:
                InfoOptionFragment infoFragment = new InfoOptionFragment();
                mgr.showFragment(infoFragment, data, InfoOptionFragment.TAG);
                break;
            case SHOW_LOGIN_SCREEN:
                TicketSyncLoginFragment loginFragment = new TicketSyncLoginFragment(activity.getContextFragment());
                mgr.showFragment(loginFragment, data, TicketSyncLoginFragment.CLASS_NAME);
                break;
            case SHOW_PERSONAL_DATA_SCREEN:
                CustomerDataFragment customerDataFragment = new CustomerDataFragment();
                mgr.showFragment(customerDataFragment, data, CustomerDataFragment.TAG);
                break;
            case SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN:
                PasswordChangeFragment passwordChangeFragment = new PasswordChangeFragment();
                mgr.showFragment(passwordChangeFragment, data, PasswordChangeFragment.TAG);
                break;
            case SHOW_PRODCUT_LIST_SCREEN:
                BackendManager.getInstance();
                Backend.hasFeatureProductList();
                ProductListPagerFragment productListFragment = new ProductListPagerFragment(activity.getContextFragment());
                mgr.showFragment(productListFragment, data, ProductListPagerFragment.TAG);
                break;
            case SHOW_TICKET_LIST_SCREEN:
                TicketListFragment2 ticketListFragment = new TicketListFragment2();
                mgr.showFragment(ticketListFragment, data, TicketListFragment2.TAG);
                break;
            case SHOW_REQUEST_RECEIPT:
                ReceiptFragment receiptFragment = new ReceiptFragment();
                mgr.showFragment(receiptFragment, data, ReceiptFragment.class.getSimpleName());
                break;
            case SHOW_DASHBOARD:
                DashboardFragment dashboard = new DashboardFragment(activity.getContextFragment());
                mgr.showFragment(dashboard, data, DashboardFragment.TAG);
                break;
            // An unrecognised action is logged and then shown as the ticket list, the same screen
            // as SHOW_TICKET_LIST_SCREEN.
            default:
                LogCat.e(RenteroLibrary.TAG, "forwardToFragment: unknown action: " + action);
                ticketListFragment = new TicketListFragment2();
                mgr.showFragment(ticketListFragment, data, TicketListFragment2.TAG);
                break;
        }
    }

    /**
     * Null until initialize has run.
     */
    public static ActionLogger getCacheManager() {
        return actionLogger;
    }

    public static boolean isProductSyncCompleted() {
        return productSyncCompleted;
    }

    public static boolean isTicketSyncCompleted() {
        return ticketSyncCompleted;
    }

    public static void updateWidgets(Context context) {
        // Every public entry point calls initialize first. It returns at once after the first
        // call, so these methods work even without prior setup.
        RenteroLibraryFacade.initialize(context);
        Intent intent = new Intent(context, AppWidgetUpdateService.class);
        intent.setAction(AppWidgetUpdateService.ACTION_UPDATE_WIDGET);
        intent.putExtra(AppWidgetUpdateService.EXTRA_WIDGET_TYPE, 2);
        context.startService(intent);
    }

    public static boolean startManifestSync(Context context, boolean disableErrorDialogs, boolean isCritical) {
        RenteroLibraryFacade.initialize(context);

        // new Handler() binds to the looper of the calling thread. This thread must have a Looper,
        // or the constructor throws. Sync results, and the error dialogs they may show, are
        // delivered on it.
        ProductSyncReceiver resultReceiver = new ProductSyncReceiver(new Handler(),
                context, disableErrorDialogs);
        return ManifestSyncService.start(context, resultReceiver, isCritical,
                ResourceUtils.getProductsVersion(context.getResources()).toString());
    }

    public static boolean addTicketSyncListener(RenteroLibraryTicketSyncEventListener2 listener) {
        // Null is rejected with false. CopyOnWriteArraySet also returns false for a listener that
        // is already registered, so no listener is added twice.
        return listener != null ? ticketSyncListeners.add(listener) : false;
    }

    public static boolean removeTicketSyncListener(RenteroLibraryTicketSyncEventListener2 listener) {
        return ticketSyncListeners.remove(listener);
    }

    public static boolean addTicketDownloadListener(RenteroLibraryTicketDownloadEventListener listener) {
        return listener != null ? ticketDownloadListeners.add(listener) : false;
    }

    public static boolean removeTicketDownloadListener(RenteroLibraryTicketDownloadEventListener listener) {
        return ticketDownloadListeners.remove(listener);
    }

    /**
     * Add a listener which is given status change information for login/logout of the user
     *
     * @param listener A valid listener is added to an internal list until user calls {@link #removeLoginListener(RenteroLibraryLoginEventListener)}
     *                 with the same listener instance or the process ends.
     * @return true If input is a valid listener which was added to an internal list
     */
    public static boolean addLoginListener(RenteroLibraryLoginEventListener listener) {
        return listener != null ? loginListeners.add(listener) : false;
    }

    /**
     * Removes a login listener and reverts effect of {@link #addLoginListener(RenteroLibraryLoginEventListener)}.
     *
     * @param listener A valid listener is removed from internal list
     * @return true If listener was removed or false it was not in the internal list
     */
    public static boolean removeLoginListener(RenteroLibraryLoginEventListener listener) {
        return loginListeners.remove(listener);
    }

    public static boolean addProductSyncListener(RenteroLibraryProductSyncEventListener listener) {
        return listener != null ? productSyncListeners.add(listener) : false;
    }

    public static boolean removeProductSyncListener(RenteroLibraryProductSyncEventListener listener) {
        return productSyncListeners.remove(listener);
    }

    public static boolean addPurchaseListener(RenteroLibraryPurchaseEventListener listener) {
        return listener != null ? purchaseListeners.add(listener) : false;
    }

    public static boolean removePurchaseListener(RenteroLibraryPurchaseEventListener listener) {
        return purchaseListeners.remove(listener);
    }

    /**
     * Add a listener which is called when a resource is available.
     * <p>
     * Multiple listeners can be set but each will be informed for each finished resource request.
     *
     * @param listener The listener instance which gets all finish resource loading events.
     * @return {@code true} if listener is added to the list
     */
    public static boolean addResourceListener(FileResultListener listener) {
        return listener != null ? resourceListeners.add(listener) : false;
    }

    /**
     * Remove a resource listener from the list.
     *
     * @param listener An instance of a resource listener.
     * @return {@code true} if the listener was found in the list and deleted
     */
    public static boolean removeResourceListener(FileResultListener listener) {
        return resourceListeners.remove(listener);
    }

    public static void notifyPurchaseFinished() {
        // The set is iterated over a snapshot, so a listener may remove itself while being
        // notified without a ConcurrentModificationException.
        for (RenteroLibraryPurchaseEventListener listener : purchaseListeners) {
            listener.onPurchaseFinished();
        }
    }

    public static void notifyPurchaseInterrupted() {
        for (RenteroLibraryPurchaseEventListener listener : purchaseListeners) {
            listener.onPurchaseInterrupted();
        }
    }

    public static boolean startTicketSyncDefault(Context context, boolean disableErrorDialogs, boolean isCritical) {
        return startTicketSync(context, disableErrorDialogs, isCritical, null);
    }

    public static boolean startTicketSync(Context context,
                                          boolean disableErrorDialogs,
                                          boolean isCritical,
                                          RenteroLibraryTicketSyncEventListener2 ticketSyncListener) {
        RenteroLibraryFacade.initialize(context);
        // The isCritical argument becomes the receiver's retryDownload flag: when the meta
        // download reports it stopped (code 5), a full ticket download is started again.
        TicketSyncReceiver resultReceiver = new TicketSyncReceiver(new Handler(),
                context, disableErrorDialogs, isCritical, ticketSyncListener);
        return TicketSyncService.start(context, resultReceiver);
    }

    public static boolean startTicketDownload(Context context) {
        RenteroLibraryFacade.initialize(context);

        TicketDownloadReceiver resultReceiver = new TicketDownloadReceiver(new Handler());

        return TicketDownloadService.start(context, resultReceiver);
    }

    public static boolean startTicketDownloadIds(Context context, ArrayList<String> idList) {
        RenteroLibraryFacade.initialize(context);

        TicketDownloadReceiver resultReceiver = new TicketDownloadReceiver(new Handler());

        return TicketDownloadService.start(context, resultReceiver, idList);
    }

    /**
     * Request access to a resource file.
     * <p>
     * While the resource service is working, the callback is called later when the file was
     * loaded; otherwise it is called at once with a stream of the stored resource. The stream
     * may be null if the file cannot be opened.
     *
     * @param context A context instance.
     * @param sender The object instance which makes the request and needs to be notified of the
     *               results. The evaluation is done by equals(...) method such that same returned
     *               results can be cancelled.
     * @param key The key which identifies the resource.
     * @param callback The callback will be called with the loaded resource.
     */
    public static void loadResource(Context context, Object sender,
                                                     @NonNull final String key,@NonNull final StreamCallback callback) {
        // The sender is the identity used by cancelResourceCallbacks to find queued callbacks, so
        // it is required even when the callback runs at once.
        if (sender == null) {
            throw new NullPointerException("sender == null");
        }

        if (key == null) {
            throw new NullPointerException("key == null");
        }

        // While the service is working, the callback is queued and runs later on the broadcast,
        // once a file with this key arrives. Otherwise it runs synchronously, before this method
        // returns.
        if (ResourceService.isWorking()) {
            // A queued callback stays in the list until a matching file arrives, the service
            // finishes, or cancelResourceCallbacks is called with the same sender.
            pendingResourceCallbacks.add(new ResourceCallback() {
                @Override
                public boolean matchesResource(Resource resource) {
                    return key.equals(resource.getIdentifier());
                }

                @Override
                public Object getOwner() {
                    return sender;
                }

                @Override
                public void onFileLoaded(final File file) {
                    // A null file (the run ended without this key) reads the stored resource; a
                    // file that cannot be opened reaches the callback as a null stream. This
                    // method does not close the stream, so the callback is responsible for it.
                    InputStream is = null;
                    if (file != null) {
                        try {
                            is = new FileInputStream(file);
                        } catch (FileNotFoundException ignored) {
                        }
                    } else {
                        is = openResourceStream(context, key);
                    }
                    callback.onStreamLoaded(is);
                }
            });
        } else {
            InputStream is = openResourceStream(context, key);
            callback.onStreamLoaded(is);
        }
    }

    /**
     * Open a resource stream for given key.
     *
     * @param context A context is required for the function to work.
     * @param key The resource key identifier.
     * @return A stream to the file or null if a file cannot be open.
     */
    public static InputStream openResourceStream(Context context, String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        DatabaseProvider db = DatabaseProvider.getInstance(context);
        // Resources are looked up per backend, using the key of the current backend.
        final Backend backend = BackendManager.getInstance();
        ResourceDao dao = new ResourceDao(context, db, backend.getBackendKey());

        return dao.openResource(key);
    }

    public static void cancelResourceCallbacks(Object sender){
        // Remove all callbacks with this sender
        if (sender == null) {
            throw new NullPointerException("sender == null");
        }
        for (int i = pendingResourceCallbacks.size() - 1; i >= 0; --i) {
            if (sender.equals(pendingResourceCallbacks.get(i).getOwner())) {
                // Same backwards walk as in the receiver, so removing entries does not skip any.
                // Every entry whose owner equals the sender is removed, not just the first.
                pendingResourceCallbacks.remove(i);
            }
        }
    }

    /**
     * Throws IllegalArgumentException when backend with given key is not found
     *
     * @param backendKey backend key
     * @throws SecurityException as the feature is disabled
     */
    public static void checkBackendFeature(@NonNull String backendKey) {
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        Backend backend = BackendManager.getBackend(backendKey);

        if (backend == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        }

        backend = BackendManager.getBackend(backendKey);
        Backend.isFeatureEnabled();
        throw new SecurityException("Feature is disabled");
    }

    /**
     * Throws IllegalArgumentException when backend with given key is not found
     *
     * @param backendKey backend key
     * @throws SecurityException as the feature is disabled
     */
    public static void checkBackendFeatureSecondary(@NonNull String backendKey) {
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        Backend backend = BackendManager.getBackend(backendKey);

        if (backend == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        }

        backend = BackendManager.getBackend(backendKey);
        Backend.isSecondaryFeatureEnabled();
        throw new SecurityException("Feature is disabled");
    }

    public static Intent getJourneyPlannerIntent() {
        // Built the same way as the keys in putTicketListIntent, but with the current backend's
        // key. The result is null if no intent was stored under that key.
        return getStoredIntent("de.rendavia.mticket.RenteroLibrary.JOURNEYPLANNER." + BackendManager.getInstance().getBackendKey());
    }

    /**
     * Checks the Product List feature for the given backend.
     *
     * @throws SecurityException always, once the backend was found
     * @throws IllegalArgumentException if input parameter is null or the backend does not exist
     */
    public static void checkProductListFeature(@NonNull String backendKey) {
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        Backend backend = BackendManager.getBackend(backendKey);
        if(backend == null){
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        }
        backend = BackendManager.getBackend(backendKey);
        Backend.isProductListFeatureEnabled();
        throw new SecurityException("Product List Feature is enabled");
    }

    public static Intent getProductListIntent() {
        return getStoredIntent("de.rendavia.mticket.RenteroLibrary.PRODUCTLIST." + BackendManager.getInstance().getBackendKey());
    }

    /**
     * Sets an intent that can be used to launch an activity/service when the user presses the
     * ticket list icon.
     *
     * @param backendKey The backend key for which this intent will be set.
     * @param intent     The intent that will be launched when a ticket list icon is triggered.
     * @throws IllegalArgumentException                             if the backend key is null or
     *                                                              the backend does not exist.
     */
    public static void putTicketListIntent(@NonNull String backendKey, Intent intent) {
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        if (BackendManager.getBackend(backendKey) == null) {
            throw new IllegalArgumentException("Backend " + backendKey + " does not exist");
        }

        // The key is the prefix followed by the backend key. For backend "abc" it is
        // "de.rendavia.mticket.RenteroLibrary.TICKETLIST.abc". A null intent is stored as given.
        sharedExtras.putParcelable("de.rendavia.mticket.RenteroLibrary.TICKETLIST." + backendKey, intent);
    }

    /**
     * Loads a {@link RenteRoMobileShopRelationProduct} based on the given data and passes it to
     * the callback.
     *
     * @param context
     *            The parent context.
     * @param loginData
     *            The data for ProfileUpdateRequest.
     * @param relationData
     *            The relation data handed back to the callback.
     * @param requestCallback
     *            The callback, which is called when the relation product is created.
     * @return the running request task
     */
    public static AbstractRequestTask<ProductRelation>loadRelationProduct(final Context     context,
                                        final ShopReference loginData,
                                        final RenteRoMobileShopRelationData relationData,
                                        final RenteroLibraryRelationProductRequestCallback requestCallback) {
        final ShopTrackingData trackingData = new ShopTrackingData();

        // The tracking data takes ref and path from loginData, which therefore must not be null.
        trackingData.setRef(loginData.getRef());
        trackingData.setPath(loginData.getPath());

        final ProfileUpdateRequest request =
                                     new ProfileUpdateRequest(context, trackingData);
        // The task keeps loginData so the same ref and path are attached to the product on
        // success.
        return new RelationProductTask(context, loginData, relationData, requestCallback).execute(request);
    }

    public static Intent getStoredIntent(String key) {
        return sharedExtras.getParcelable(key);
    }

    /**
     * Returns the live shared instance, not a copy, so callers' changes affect every later
     * getStoredIntent lookup.
     */
    public static Bundle getSharedExtras() {
        return sharedExtras;
    }

    public static void mergeSharedExtras(Bundle extras) {
        // Merges source extras' key-value pairs into shared instance
        Bundle incoming = new Bundle(extras);
        for (String key : extras.keySet()) {
            // Entries already present win. Incoming values for keys that are already stored are
            // ignored, so merging never overwrites.
            if (sharedExtras.containsKey(key)) {
                incoming.remove(key);
            }
        }
        sharedExtras.putAll(incoming);
    }

    /**
     * Forwards session changes to every registered login listener, including the LogoutListener
     * added in initialize.
     */
    private static OnSessionChangedListener sessionListener = new OnSessionChangedListener() {
        @Override
        public void onUserLoggedOut() {
            for (RenteroLibraryLoginEventListener listener : RenteroLibraryFacade.loginListeners) {
                listener.onUserLoggedOut();
            }
        }

        @Override
        public void onUserLoggedIn() {
            for (RenteroLibraryLoginEventListener listener : RenteroLibraryFacade.loginListeners) {
                listener.onUserLoggedIn();
            }
        }
    };

    @SuppressLint("ParcelCreator")
    private final static class ProductSyncReceiver extends BaseResultReceiver {
        private Context context;
        private boolean disableSyncErrorDialogs;

        private ProductSyncReceiver(Handler handler) {
            super(handler);
        }

        public ProductSyncReceiver(Handler handler, Context context, boolean disableSyncErrorDialogs) {
            this(handler);

            this.context = context;
            this.disableSyncErrorDialogs = disableSyncErrorDialogs;
        }

        @Override
        protected void onReceiveResult(int reqCode, Bundle data) {
            // Only code 1 counts as success. Every other code is handled as a failure, shows a
            // dialog unless dialogs are disabled, and passes the status code to the listeners.
            switch (reqCode) {
                case 1:
                    for (RenteroLibraryProductSyncEventListener listener : RenteroLibraryFacade.productSyncListeners) {
                        listener.onProductSyncFinished();
                    }
                    // The flag is set only after every listener has run, so a listener that calls
                    // isProductSyncCompleted during the first success callback still sees false.
                    // Nothing shown resets it to false.
                    productSyncCompleted = true;
                    break;
                default:
                    HttpResponseStatus status = super.convertResultDataToHttpResponseStatus(data);
                    if (!disableSyncErrorDialogs) {
                        DialogFactory.createErrorDialog(context, status).show();
                    }

                    for (RenteroLibraryProductSyncEventListener listener : RenteroLibraryFacade.productSyncListeners) {
                        listener.onProductSyncFailed(status.getStatusCode());
                    }
                    break;
            }
        }
    }

    @SuppressLint("ParcelCreator")
    private final static class TicketDownloadReceiver extends BaseResultReceiver {
        public TicketDownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int reqCode, Bundle data) {
            // The id is read for every code. It is not used for code 2, which reports all
            // downloads finished.
            String ticketId = data.getString("ticket_id");
            // Codes: 2 all finished, -1 failed, 0 started, 1 finished. Any other code is ignored.
            switch (reqCode) {
                case 2:
                    for (RenteroLibraryTicketDownloadEventListener listener : RenteroLibraryFacade.ticketDownloadListeners) {
                        listener.onAllTicketDownloadsFinished();
                    }
                    break;
                case -1:
                    HttpResponseStatus status = super.convertResultDataToHttpResponseStatus(data);
                    for (RenteroLibraryTicketDownloadEventListener listener : RenteroLibraryFacade.ticketDownloadListeners) {
                        listener.onTicketDownloadFailed(ticketId, status.getStatusCode());
                    }
                    break;
                case 0:
                    for (RenteroLibraryTicketDownloadEventListener listener : RenteroLibraryFacade.ticketDownloadListeners) {
                        listener.onTicketDownloadStarted(ticketId);
                    }
                    break;
                case 1:
                    for (RenteroLibraryTicketDownloadEventListener listener : RenteroLibraryFacade.ticketDownloadListeners) {
                        listener.onTicketDownloadFinished(ticketId);
                    }
                    break;
            }
        }
    }

    @SuppressLint("ParcelCreator")
    private final static class TicketSyncReceiver extends BaseResultReceiver {
        private boolean disableSyncErrorDialogs;
        private Context context;
        private final RenteroLibraryTicketSyncEventListener2 ticketSyncEventListener;
        private static final String TAG = TicketSyncReceiver.class.getSimpleName();
        private boolean retryDownload;

        public TicketSyncReceiver(Handler handler,
                                  Context context,
                                  boolean disableSyncErrorDialogs,
                                  boolean retryDownload,
                                  RenteroLibraryTicketSyncEventListener2 ticketSyncEventListener) {
            super(handler);
            this.context = context;
            this.disableSyncErrorDialogs = disableSyncErrorDialogs;
            this.retryDownload = retryDownload;
            this.ticketSyncEventListener = ticketSyncEventListener;
        }

        @Override
        protected void onReceiveResult(int reqCode, Bundle data) {
            // Codes: 1 sync finished, 3 meta list finished, 5 meta download stopped, 2 meta
            // download started, 4 meta download failed, -1 error. Other codes are ignored. In each
            // case the listener passed to startTicketSync runs before the globally registered
            // ones.
            switch (reqCode) {
                case 1:
                    boolean ticketSyncChanged = data.getBoolean("changed");
                    if (ticketSyncEventListener != null) {
                        ticketSyncEventListener.onTicketSyncFinished(ticketSyncChanged);
                    }
                    for (RenteroLibraryTicketSyncEventListener2 listener : RenteroLibraryFacade.ticketSyncListeners) {
                        listener.onTicketSyncFinished(ticketSyncChanged);
                    }
                    ticketSyncCompleted = true;

                    break;
                case 3:
                    ArrayList<String> idsToDownload = data.getStringArrayList("meta_ticket_list");
                    if (ticketSyncEventListener != null) {
                        ticketSyncEventListener.onTicketMetaDownloadFinished(idsToDownload);
                    }
                    for (RenteroLibraryTicketSyncEventListener2 listener : RenteroLibraryFacade.ticketSyncListeners) {
                        listener.onTicketMetaDownloadFinished(idsToDownload);
                    }

                    break;
                case 5:
                    LogCat.w(RenteroLibrary.TAG, "onReceiveResult RESULT_META_STOPPED(5)");

                    // The retry is started before any listener hears that the download stopped.
                    if (retryDownload) {
                        RenteroLibraryFacade.startTicketDownload(context);
                    }
                    if (ticketSyncEventListener != null) {
                        ticketSyncEventListener.onTicketMetaDownloadStopped();
                    }
                    for (RenteroLibraryTicketSyncEventListener2 listener : RenteroLibraryFacade.ticketSyncListeners) {
                        listener.onTicketMetaDownloadStopped();
                    }

                    break;
                case 2:
                    // The count is -1 when the result bundle does not carry it.
                    int ticketCount = data.getInt("meta_count", -1);
                    if (ticketSyncEventListener != null) {
                        ticketSyncEventListener.onTicketMetaDownloadStarted(ticketCount);
                    }
                    for (RenteroLibraryTicketSyncEventListener2 listener : RenteroLibraryFacade.ticketSyncListeners) {
                        listener.onTicketMetaDownloadStarted(ticketCount);
                    }

                    break;
                case 4:
                    ArrayList<String> ids = data.getStringArrayList("meta_ticket_list");
                    LogCat.w(RenteroLibrary.TAG, "onReceiveResult RESULT_META_DOWNLOAD_FAILED(4) ids=" + ids);

                    if (ticketSyncEventListener != null) {
                        // The status is converted again for each listener, so every listener
                        // receives its own status object.
                        ticketSyncEventListener.onTicketMetaDownloadFailed(super.convertResultDataToHttpResponseStatus(data), ids);
                    }
                    for (RenteroLibraryTicketSyncEventListener2 listener : RenteroLibraryFacade.ticketSyncListeners) {
                        listener.onTicketMetaDownloadFailed(super.convertResultDataToHttpResponseStatus(data), ids);
                    }
                    break;
                case -1:
                    HttpResponseStatus status = super.convertResultDataToHttpResponseStatus(data);

                    LogCat.w(TAG, "onReceiveResult RESULT_ERROR(-1) status=" + status);

                    // The dialog is shown before listeners are told of the failure, and only when
                    // the caller did not disable dialogs.
                    if (!disableSyncErrorDialogs) {
                        DialogFactory.createErrorDialog(context, status).show();
                    }

                    if (ticketSyncEventListener != null) {
                        ticketSyncEventListener.onTicketSyncFailed(status);
                    }
                    for (RenteroLibraryTicketSyncEventListener2 listener : RenteroLibraryFacade.ticketSyncListeners) {
                        listener.onTicketSyncFailed(status);
                    }
                    break;
            }

        }
    }

    private final static class ResourceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ResourceService.ACTION_FINISHED.equals(intent.getAction())) {
                boolean success = intent.getBooleanExtra(ResourceService.RESULT_SUCCESS, false);
                intent.getSerializableExtra("exception");
                // Callbacks whose file never arrived are run with no file and dropped.
                ArrayList<ResourceCallback> remaining = new ArrayList<>(pendingResourceCallbacks);
                pendingResourceCallbacks.clear();
                for (ResourceCallback callback : remaining) {
                    callback.onFileLoaded(null);
                }
                for (FileResultListener listener : resourceListeners) {// Inform all listeners
                    if (!success) listener.onError();
                }
            } else if (ResourceService.ACTION_FILE_LOADED.equals(intent.getAction())) {
                String filePath = intent.getStringExtra(ResourceService.RESULT_PATH);
                File file = (filePath == null ? null : new File(filePath));
                Resource resource = intent.getParcelableExtra(ResourceService.RESULT_RESOURCE);

                // Run all callbacks with the matching resource
                for (int i = pendingResourceCallbacks.size() - 1; i >= 0; --i) {
                    ResourceCallback callback = pendingResourceCallbacks.get(i);
                    if (callback.matchesResource(resource)) {
                        callback.onFileLoaded(file);
                        // Removing by index is fine here because the loop runs from the end, so
                        // the indices still to be visited do not shift. Each callback that matches
                        // runs once and is then dropped.
                        pendingResourceCallbacks.remove(i);
                    }
                }

                for (FileResultListener listener : resourceListeners) {// Inform all listeners
                    listener.onFileReady(resource, file);
                }
            }
        }
    }

    private final static class LogoutListener implements RenteroLibraryLoginEventListener {
        private final Context context;

        public LogoutListener(Context context) {
            this.context = context;
        }

        @Override
        public void onUserLoggedIn() {

        }

        @Override
        public void onUserLoggedOut() {
            // User data is cleared and the purchase confirmation checkbox is reset, so the next
            // session starts with it unchecked.
            LoginHelper.clearUserData(context, true);
            MobileShopPrefs.setBoolean(context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, false);
        }
    }

    /**
     * A queued resource request. matchesResource selects the broadcast it waits for, and getOwner
     * is compared with equals when cancelling.
     */
    private static abstract class ResourceCallback {
        public abstract boolean matchesResource(Resource resource);

        public abstract Object getOwner();

        public abstract void onFileLoaded(final File file);
    }

    private final static class RelationProductTask extends
            AbstractRequestTask {
        private final ShopReference relationInfo;
        private final RenteRoMobileShopRelationData relationData;
        private final RenteroLibraryRelationProductRequestCallback relationCallback;

        public RelationProductTask(Context context,
                                   ShopReference      loginData,
                                   RenteRoMobileShopRelationData relationData,
                                   RenteroLibraryRelationProductRequestCallback callback) {
            super(context, null, null);

            relationInfo = loginData;
            this.relationData = relationData;

            relationCallback = callback;
        }

        @Override
        protected void onSuccess(Object obj) {
            // The cast relies on the request producing a ProductRelation.
            final ProductRelation product = (ProductRelation) obj;

            final RenteRoMobileShopRelationProduct shopProduct = new RenteRoMobileShopRelationProduct(
                    product.getProduct(), relationInfo.getRef(), relationInfo.getPath());

            relationCallback.onRelationProductLoaded(relationData, shopProduct);
        }

        @Override
        protected void onReset() {
            super.onReset();
        }

        @Override
        protected void onFailure(ServiceResponse response) {
            final CharSequence msg = DialogFactory.getErrorMessage(this.getContext2(), response.getError().getMessage(), null);
            relationCallback.onRelationProductDownloadFailed(relationData, msg);
        }
    }

    /**
     * The stream may be null when the resource cannot be opened.
     */
    public interface StreamCallback {
        void onStreamLoaded(@Nullable InputStream is);
    }

    /**
     * Throws IllegalArgumentException when backend with given key is not found
     *
     * @param context  A context
     * @param backendKey backend key
     * @throws SecurityException as the feature is disabled
     */
    public static void checkFeatureAccess(@NonNull Context context, @NonNull String backendKey) {
        // Null arguments throw IllegalArgumentException despite the @NonNull annotations, as in
        // the other backend checks.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (backendKey == null) {
            throw new IllegalArgumentException("backendKey == null");
        }
        // Tracking is initialised before the backend lookup, so it happens even when the checks
        // below throw.
        TrackerRegistry.init(context.getApplicationContext());

        Backend backend = BackendManager.getBackend(backendKey);

        if (backend == null) {
            throw new IllegalArgumentException("backend " + backendKey + " not found");
        }

        Backend.isFeatureAccessEnabled();
        throw new SecurityException("Feature is disabled");
    }
}
