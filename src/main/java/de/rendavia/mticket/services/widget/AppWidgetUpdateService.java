/*
 * Builds and refreshes the rows of a products home-screen widget. Each start request for widget
 * type 2 runs a ProductsUpdate that collects up to ten items, favorites first and then top sellers
 * of the selected category, stores them, and fetches a current price for each item. The work runs
 * on a worker HandlerThread. Refresh and finish events return to the main thread as MainHandler
 * messages that carry the update's cancel token, so events from a cancelled update are dropped.
 * Items whose location field has a geo URL wait for a location fix and a nearest-station lookup,
 * bounded by timeouts, before they are priced. When the last pending start id is finished, the
 * service stops itself.
 */
package de.rendavia.mticket.services.widget;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.FrameLayout;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.rendavia.mticket.Cancelable;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LocationSorter;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PriceFormatter;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ProductLookup;
import de.rendavia.mticket.model.cart.CartPriceData;
import de.rendavia.mticket.model.cart.CartPriceRequest;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.model.location.LocationData;
import de.rendavia.mticket.model.product.FavoriteProduct;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.widget.ListItem;
import de.rendavia.mticket.productcache.ProductDao;
import de.rendavia.mticket.productcache.ProductMaintenance;
import de.rendavia.mticket.request.cart.ConfirmRequest;
import de.rendavia.mticket.request.location.NearbySearchRequest;
import de.rendavia.mticket.view.BlockManager;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.field.LocationField;
import de.rendavia.ticketkauf.service.RequestExecutor;
import de.rendavia.ticketkauf.service.ServiceResponse;
import de.rentero.mobile.android.R;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Service updating the App Widget items.
 */
public class AppWidgetUpdateService extends Service {
    /**
     * ACTION_STATE_CHANGE is sent as a local broadcast after every widget refresh;
     * EXTRA_WIDGET_TYPE selects the work in onStartCommand, where only the value 2 starts an
     * update.
     */
    public static final String ACTION_UPDATE_WIDGET = AppWidgetUpdateService.class.getName() + ".UPDATE_WIDGET";
    public static final String ACTION_STATE_CHANGE = AppWidgetUpdateService.class.getName() + ".STATE_CHANGE";
    public static final String EXTRA_WIDGET_TYPE = AppWidgetUpdateService.class.getName() + ".WIDGET_TYPE";

    private static final String TAG = AppWidgetUpdateService.class.getSimpleName();

    /**
     * Upper bound on widget rows; favorites fill the rows first and top sellers fill any that
     * remain.
     */
    private static final int MAX_ITEMS = 10;

    /**
     * Location waits: 3 s after the item data is fetched, then a last-resort wait of 10 s. Each
     * wait is capped by what remains of 30 s since the update started, but is never shorter than
     * 500 ms.
     */
    private static final long LOCATION_FIRST_TIMEOUT_MS = 3000;
    private static final long LOCATION_SECOND_TIMEOUT_MS = 10000;
    private static final long LOCATION_TOTAL_TIMEOUT_MS = 30000;
    private static final long LOCATION_MIN_TIMEOUT_MS = 500;

    /**
     * Message codes handled by MainHandler on the main thread.
     */
    private static final int MSG_REFRESH = 1;
    private static final int MSG_FINISH = 2;

    /**
     * True from onCreate until onDestroy; init uses it to tell whether leftover progress state can
     * belong to a live update.
     */
    private static boolean sRunning = false;

    private HandlerThread mThread;
    private Handler mMainHandler;

    /**
     * Start ids not yet finished; the latest id goes to stopSelfResult so a start that arrives
     * later keeps the service alive.
     */
    private int mLastStartId = -1;
    private final SparseBooleanArray mRunningIds = new SparseBooleanArray();
    /**
     * The update in progress; a new start cancels it, and MSG_FINISH or onDestroy clears it.
     */
    private ProductsUpdate mCurrentRefresh;

    /**
     * Worker looper and handler are created with the first update and released in onDestroy.
     */
    private Looper mHandlerLooper;
    private Handler mWorkerHandler;
    /**
     * Database helpers, created lazily on the first update and reused afterwards.
     */
    private AppWidgetItemPeer mItemPeer;
    private ProductMaintenance mFavoritePeer;
    private ProductDao mProductPeer;

    /**
     * Cleans up only when no service instance is running, because a running update still owns its
     * marked items.
     */
    public static void init(Context context) {
        if (!sRunning) {
            stopLeakedProgress(context);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AppWidgetUpdateService.class));
    }

    /**
     * A marked item without a location is still waiting for a location lookup that can no longer
     * finish, so it is unmarked. A null price becomes "", the same value requestPrice returns when
     * no price is available. Only changed items are written back, and the widget is refreshed only
     * if something changed.
     */
    private static void stopLeakedProgress(Context context) {
        // remove leaked progress indicators and fill in missing prices from last session.
        AppWidgetItemPeer peer = new AppWidgetItemPeer(context);
        List<ListItem> updated = new ArrayList<>();
        List<ListItem> items = peer.queryAll(null, true, null);
        for (ListItem i : items) {
            boolean u = false;
            if (i.isMarked() && i.getLocation() == null) {
                i.unmark();
                u = true;
            }
            if (i.getPrice() == null) {
                i.setPrice("");
                u = true;
            }
            if (u) {
                updated.add(i);
            }
        }
        if (!updated.isEmpty()) {
            peer.insertAll(updated);
            ProductsAppWidgetProvider.refreshProductsList(context);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RenteroLibraryFacade.initialize(this);
        sRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The id is registered before any branch, so finishRequest in the unknown-type branch can
        // remove it and stop the service.
        mRunningIds.append(startId, true);
        mLastStartId = startId;
        super.onStartCommand(intent, flags, startId);

        int widgetType = intent.getIntExtra(EXTRA_WIDGET_TYPE, -1);
        switch (widgetType) {
            case 2:
                // Records the uptime at which this widget update was requested.
                MobileShopPrefs.setLong(this, MobileShopPrefKey.WIDGET_UPDATE_UPTIME,
                        SystemClock.uptimeMillis());
                startProductsUpdate(startId);
                break;
            default:
                LogCat.e(TAG, "onStartCommand: unknown type: " + widgetType);
                // An unknown type finishes its request at once, so the service does not stay alive
                // for it.
                finishRequest(startId);
                break;
        }
        // The service is not restarted after it is killed; the next init call clears any progress
        // state left behind.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        // A cancelled update does not unmark its location items, so their progress state is
        // cleared here.
        if (mCurrentRefresh != null) {
            mCurrentRefresh.cancel();
            mCurrentRefresh = null;
            stopLeakedProgress(this);
        }
        // Quitting the looper ends the worker thread; runnables still queued on it are not run.
        if (mHandlerLooper != null) {
            mHandlerLooper.quit();
            mHandlerLooper = null;
            mWorkerHandler = null;
        }
        super.onDestroy();
    }

    /**
     * If an update is running, it is cancelled, which also releases its start id. The helpers and
     * worker thread then already exist, because they were created before that update started.
     * Otherwise they are created here on first use.
     */
    private void startProductsUpdate(int startId) {
        if (mCurrentRefresh != null) {
            mCurrentRefresh.cancel();
        } else {
            if (mItemPeer == null) {
                mItemPeer = new AppWidgetItemPeer(this);
            }
            if (mFavoritePeer == null) {
                mFavoritePeer = new ProductMaintenance(this, DatabaseProvider.getInstance(this));
            }
            if (mProductPeer == null) {
                mProductPeer = new ProductDao(this, DatabaseProvider.getInstance(this));
            }
            if (mWorkerHandler == null) {
                mThread = new HandlerThread("WidgetUpdater");
                mThread.start();
                mHandlerLooper = mThread.getLooper();
                mWorkerHandler = new Handler(mHandlerLooper);
                // The no-argument Handler constructor binds to the looper of the calling thread,
                // which is the main thread in onStartCommand.
                mMainHandler = new MainHandler(this);
            }
        }

        ProductsUpdate u = new ProductsUpdate(startId);
        u.execute();
        mCurrentRefresh = u;
    }

    /**
     * The token travels with the message, so the main thread can skip refreshes from an update
     * that was cancelled meanwhile.
     */
    private void postRefresh(Cancelable token) {
        mMainHandler.obtainMessage(MSG_REFRESH, token)
                .sendToTarget();
    }

    /**
     * arg1 carries the start id to release; arg2 is 1 when the widget list has items and 0 when it
     * is empty.
     */
    private void postFinish(Cancelable token, int startId, int hasItems) {
        mMainHandler.obtainMessage(MSG_FINISH, startId, hasItems, token)
                .sendToTarget();
    }

    private void updateList() {
        ProductsAppWidgetProvider.refreshProductsList(this);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(ACTION_STATE_CHANGE));
    }

    /**
     * stopSelfResult with the latest id stops the service only if no newer start request has been
     * delivered.
     */
    private void finishRequest(int startId) {
        mRunningIds.delete(startId);
        if (mRunningIds.size() <= 0) {
            stopSelfResult(mLastStartId);
        }
    }

    /**
     * Holds the service weakly, so queued messages do not keep a destroyed service alive.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<AppWidgetUpdateService> mService;

        public MainHandler(AppWidgetUpdateService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH: {
                    Cancelable token = (Cancelable) msg.obj;
                    AppWidgetUpdateService service = mService.get();
                    // A cancelled update may still post messages, because the worker checks the
                    // token only at certain points; those messages are ignored here.
                    if (service != null && !token.isCancelled()) {
                        service.updateList();
                    }
                    break;
                }
                case MSG_FINISH: {
                    Cancelable token = (Cancelable) msg.obj;
                    AppWidgetUpdateService service = mService.get();
                    if (service != null && !token.isCancelled()) {
                        // Clearing mCurrentRefresh makes the next start create a new update
                        // without cancelling this finished one.
                        service.finishRequest(msg.arg1);
                        service.mCurrentRefresh = null;

                        // Periodic widget updates are scheduled only while the list has items; an
                        // empty list removes them.
                        if (msg.arg2 != 0) {
                            ProductsAppWidgetProvider.scheduleUpdate(service);
                        } else {
                            ProductsAppWidgetProvider.removeUpdates(service);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * cancel is synchronized on the token itself, the same monitor the worker holds while it
     * checks the token and then writes to the database. A cancel therefore happens either before
     * that check or after the write completes, never between them.
     */
    private static class CancelToken implements Cancelable {
        private boolean mCancelled = false;

        @Override
        public boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public synchronized void cancel() {
            mCancelled = true;
        }
    }

    /**
     * One run of the widget update. The constructor, execute and cancel run on the main thread;
     * the rest runs on the worker. Location handling moves from LOC_NONE to LOC_REQUESTED, then to
     * LOC_LASTRESORT after the first timeout, or to LOC_RECEIVED when a fix arrives.
     */
    private class ProductsUpdate implements LocationListener {
        private static final int LOC_NONE = 0;
        private static final int LOC_REQUESTED = 1;
        private static final int LOC_LASTRESORT = 2;
        private static final int LOC_RECEIVED = 3;

        private final CancelToken mCancel;
        private final int mStartId;

        /**
         * Themed context, so product field views can be built from the service.
         */
        private final Context mViewContext;
        private BlockManager mBlockManager;

        private Runnable mStartRunnable;
        /**
         * mWidgetItems, mProducts and mFieldHandlers share positions, and so do the first
         * favorites entries. mProducts holds null for a favorite until getProductByPos resolves
         * it. mLocationItems maps positions to items that wait for a location.
         */
        private final List<ListItem> mWidgetItems = new ArrayList<>();
        private final List<Product> mProducts = new ArrayList<>();
        private List<FavoriteProduct> mFavorites;
        private final List<FieldHandler> mFieldHandlers = new ArrayList<>();
        private final SparseArray<ListItem> mLocationItems = new SparseArray<>();

        private int mLocationState = LOC_NONE;
        private String mGeoUrl;
        private long mStartTime;
        /**
         * In LOC_REQUESTED no fix arrived in time: the location items are priced without a
         * location, and the update moves on to the last-resort wait. In LOC_LASTRESORT the update
         * gives up: the items get no station, are unmarked, and the update finishes.
         */
        private Runnable mLocationTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                switch (mLocationState) {
                    case LOC_REQUESTED:
                        if (!updateLocationItems()) {
                            finish();
                        }
                        break;
                    case LOC_LASTRESORT:
                        updateLocationItemLocations(null);
                        finish();
                        break;
                    default:
                        LogCat.e(TAG, "run: invalid state: " + mLocationState);
                }
            }
        };

        @UiThread
        public ProductsUpdate(int startId) {
            mStartId = startId;
            mCancel = new CancelToken();

            // Wraps the service with the app theme, so views inflated for product fields resolve
            // their theme attributes.
            mViewContext = new ContextThemeWrapper(AppWidgetUpdateService.this, R.style.ThemeDefault);
        }

        @UiThread
        public void execute() {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Clears an interrupt that cancel may have left on the worker thread, so it
                    // cannot affect this run.
                    Thread.interrupted();
                    mStartRunnable = null;
                    mStartTime = SystemClock.elapsedRealtime();
                    // A false result means nothing is left to wait for, so the update finishes
                    // now.
                    if (!performProductsUpdate()) {
                        finish();
                    }
                }
            };

            mWorkerHandler.post(r);
            // Kept so cancel can remove the runnable if it has not started yet.
            mStartRunnable = r;
        }

        @UiThread
        private void cancel() {
            mCancel.cancel();
            mWorkerHandler.removeCallbacks(mStartRunnable);
            finishRequest(mStartId);
            mThread.interrupt();
        }

        private void finish() {
            // Location updates for this listener are removed only if a location was requested and
            // a location permission is held.
            if (mLocationState != LOC_NONE && checkGeoPermission()) {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                lm.removeUpdates(this);
            }
            // Reports whether the list has items, which decides if periodic widget updates are
            // scheduled or removed.
            postFinish(mCancel, mStartId, mWidgetItems.isEmpty() ? 0 : 1);
        }

        /**
         * Returns true only when the update goes on asynchronously and waits for a location
         * timeout or fix. False tells the caller to call finish.
         */
        private boolean performProductsUpdate() {
            if (mCancel.isCancelled()) {
                return false;
            }

            boolean result = true;
            createItems();
            if (mWidgetItems.isEmpty()) {
                // no items available: clear the widget list.
                mItemPeer.deleteAll(null, true);
                postRefresh(mCancel);
                return false;
            }

            // One BlockManager with a detached parent is reused for every product; createFields
            // resets it before each use.
            FrameLayout parent = new FrameLayout(mViewContext);
            mBlockManager = new BlockManager(null, parent, false);

            for (int i = 0; i < mWidgetItems.size(); ++i) {
                if (mCancel.isCancelled()) {
                    result = false;
                    break;
                }

                Product p = getProductByPos(i);
                if (p == null) {
                    // remove item if the favorite's product is no longer stored;
                    // the position lists are kept aligned.
                    mWidgetItems.remove(i);
                    mProducts.remove(i);
                    if (i < mFavorites.size()) {
                        mFavorites.remove(i);
                    }
                    // The list shrank by one, so decrementing i examines the item that moved into
                    // this position.
                    --i;
                } else {
                    FieldHandler fh = createFields(p);
                    mFieldHandlers.add(fh);

                    // favorites restore their stored field values.
                    ListItem item = mWidgetItems.get(i);
                    // Type 2 is the type createItems gives favorites; their stored cart JSON
                    // restores the field values chosen by the user.
                    if (item.getType() == 2) {
                        String json = mFavorites.get(i).getCartProductJson();
                        fh.setValues(GsonProvider.normalizeJson(new JsonParser().parse(json)));
                    }
                    // May mark the item, register it in mLocationItems and start a location
                    // request.
                    checkForLocationField(i, item, fh);
                }
            }

            if (result) {
                // The whole list is persisted once, before any prices are fetched, so the widget
                // can show the rows early.
                synchronized (mCancel) {
                    if (mCancel.isCancelled()) {
                        result = false;
                    } else {
                        mItemPeer.replaceList(mWidgetItems);
                    }
                }

                if (result) {
                    postRefresh(mCancel);
                    for (int i = 0; i < mWidgetItems.size(); ++i) {
                        // Items waiting for a location are skipped here; updateLocationItems
                        // prices them after a fix or a timeout. With LOC_NONE, every item is
                        // priced here.
                        if (mLocationState == LOC_NONE || mLocationItems.indexOfKey(i) < 0) {
                            ListItem item = mWidgetItems.get(i);
                            if (!updateItem(i, item)) {
                                result = false;
                                break;
                            }

                            // notify the widget after item data was fetched.
                            postRefresh(mCancel);
                        }
                    }

                    // Returning true keeps the update alive until the location timeout or a fix
                    // finishes it.
                    if (result && mLocationState != LOC_NONE) {
                        // wait for location fixes after fetching item data is finished.
                        postLocationTimeout(true);
                    } else {
                        // nothing left to wait for, the update is finished.
                        result = false;
                    }
                }
            }
            return result;
        }

        /**
         * Example: with 3 favorites, positions 0 to 2 hold favorites and positions 3 to 9 hold up
         * to 7 top sellers. With 12 favorites, only the first 10 are used and no top sellers are
         * added.
         */
        private void createItems() {
            // favorites come first.
            List<FavoriteProduct> favorites = mFavoritePeer.getFavorites();
            int pos = 0;
            BackendManager.getInstance();
            Backend.prepareProducts();
            for (FavoriteProduct favorite : favorites) {
                String name = null;
                ProductLookup pl = ProductLookup.find(mViewContext, favorite);
                if (pl != null) name = pl.getName();
                // Favorites start with a null product placeholder in mProducts, resolved later in
                // getProductByPos.
                ListItem item = new ListItem(-1, pos, 0, 2,
                        favorite.getId(), null, favorite.getName(), name, null);
                mWidgetItems.add(item);
                mProducts.add(null);

                // take the first MAX_ITEMS favorites at most.
                if (++pos >= MAX_ITEMS) {
                    break;
                }
            }

            // remaining items are filled with products of the selected category.
            if (pos < MAX_ITEMS) {
                // When no category was selected, a fixed default category id is used.
                int categoryId = MobileShopPrefs.getInteger(mViewContext,
                        MobileShopPrefKey.SELECTED_PRODUCT_CATEGORY_ID, -98);
                List<Product> products = mProductPeer.getTopSellers(categoryId);

                // add only items to the list until we reach the maximum or
                // we run out of products.
                for (Product p : products) {
                    // Top sellers start with their starting price until a fetched price replaces
                    // it.
                    ListItem item = new ListItem(-1, pos, 0, 1,
                            p.getProductId(), p.getStartingPrice(), p.getTicketName(), p.getTicketDescription(), null);
                    mWidgetItems.add(item);
                    mProducts.add(p);

                    if (++pos >= MAX_ITEMS) {
                        break;
                    }
                }
            }

            // The full favorites list is kept; only its first entries line up with item positions.
            mFavorites = favorites;
        }

        @Override
        public void onLocationChanged(Location location) {
            // The pending timeout is removed, so it cannot also handle this update.
            mWorkerHandler.removeCallbacks(mLocationTimeoutRunnable);

            // With the state RECEIVED, updateLocationItems prices the location items and then
            // returns false, so the update finishes after the first fix. A false result from the
            // station lookup means the update was cancelled.
            mLocationState = LOC_RECEIVED;
            if (!updateLocationItemLocations(location)) {
                finish();
            } else if (mLocationState == LOC_LASTRESORT || !updateLocationItems()) {
                finish();
            }
        }

        @Override //ignored events
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override //ignored events
        public void onProviderEnabled(String s) {
        }

        @Override //ignored events
        public void onProviderDisabled(String s) {
        }

        @Nullable
        private LocationData requestNearestStation(Location location) {
            LocationData res = null;
            NearbySearchRequest req;
            try {
                req = NearbySearchRequest.create(AppWidgetUpdateService.this,
                        UriHelper.toAbsoluteUrl(mGeoUrl), location);
            } catch (MalformedURLException e) {
                LogCat.stackTrace(TAG, e);
                return res;
            }

            if (!mCancel.isCancelled()) {
                ServiceResponse response = RequestExecutor.execute(AppWidgetUpdateService.this, req, mCancel);
                if (response != null && response.getResponse().getStatus().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    List<LocationData> data = (List<LocationData>) response.getResult();
                    if (data != null && data.size() > 0) {
                        List<LocationData> loc = LocationSorter.sortByDistance(data, location);
                        res = loc.get(0);
                    }
                }
            }
            return res;
        }

        /**
         * Passing null gives up on a location: the geo location fields are cleared and the items
         * unmarked. Returns false only when the update was cancelled before the write.
         */
        private boolean updateLocationItemLocations(@Nullable Location location) {
            LocationData station = null;
            if (location != null) {
                station = requestNearestStation(location);
            }

            // build list of items to be updated.
            List<ListItem> updated = new ArrayList<>();
            int count = mLocationItems.size();
            for (int i = 0; i < count; ++i) {
                int pos = mLocationItems.keyAt(i);
                ListItem item = mLocationItems.valueAt(i);
                FieldHandler fh = mFieldHandlers.get(pos);
                insertLocation(fh, station);
                item.setLocation(station);
                if (station == null) {
                    item.unmark();
                }
                updated.add(item);
            }

            synchronized (mCancel) {
                if (mCancel.isCancelled()) {
                    return false;
                }
                mItemPeer.insertAll(updated);
            }
            postRefresh(mCancel);
            return true;
        }

        /**
         * Each location item is stored before it is priced, so the widget shows its current state
         * while the price request runs. Returns true only when the update moves to LOC_LASTRESORT
         * and waits again; false means the caller must finish.
         */
        private boolean updateLocationItems() {
            boolean result = true;
            int count = mLocationItems.size();
            for (int i = 0; i < count; ++i) {
                int pos = mLocationItems.keyAt(i);
                ListItem item = mLocationItems.valueAt(i);
                synchronized (mCancel) {
                    if (mCancel.isCancelled()) {
                        result = false;
                        break;
                    }
                    mItemPeer.insert(item);
                }
                postRefresh(mCancel);

                if (!(result = updateItem(pos, item))) {
                    break;
                }
                postRefresh(mCancel);
            }

            // Reached only before a fix arrives, so a failing location service still leaves a
            // final timeout that settles these items.
            if (result && mLocationState < LOC_RECEIVED) {
                // transition to LOC_LASTRESORT and wait for a last resort location event.
                // makes sure the widget can update geolocation items after a timeout even
                // if location services failed.
                mLocationState = LOC_LASTRESORT;
                postLocationTimeout(false);
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Returns false only when the update was cancelled while the price was fetched; in that
         * case the item is not stored.
         */
        private boolean updateItem(int pos, ListItem item) {
            // stores the serialized field values of the product in the item.
            FieldHandler fh = mFieldHandlers.get(pos);
            TicketParameters p = createCartProduct(fh);
            item.setData(GsonProvider.getGson().toJson(p, TicketParameters.class));

            // fetches the current price for the product.
            item.setPrice(requestPrice(p));
            synchronized (mCancel) {
                if (mCancel.isCancelled()) {
                    return false;
                }
                mItemPeer.insert(item);
            }
            return true;
        }

        private String requestPrice(TicketParameters p) {
            CartPriceData cp = new CartPriceData();
            // The random GUID identifies this product in the cart response, so its price can be
            // found there.
            String uuid = UUID.randomUUID().toString();
            p.setGuid(uuid);
            cp.putCartProduct(p);
            CartPriceRequest r = new CartPriceRequest(cp);
            ConfirmRequest request = new ConfirmRequest(AppWidgetUpdateService.this, r, 0);
            ServiceResponse response = RequestExecutor.execute(AppWidgetUpdateService.this, request, mCancel);
            BigDecimal amount = null;
            String currency = null;
            if (response != null && response.getResponse().getStatus().getStatusCode() == HttpURLConnection.HTTP_OK) {
                CartPriceResponse cpr = (CartPriceResponse) response.getResult();
                TicketParameters tp = cpr.getCart().getCartProduct(uuid);
                if (tp != null) {
                    amount = tp.getPrice();
                    currency = tp.getCurrency();
                }
            }
            // Both amount and currency must be present; otherwise "" is returned.
            return amount != null && currency != null ? PriceFormatter.format(amount, currency) : "";
        }

        /**
         * Only fields named "location" count. A prefilled location marks the item at once.
         * Otherwise a geo_url param registers the item for a location lookup, and the first geo
         * URL found starts the location request. The item is marked only while a location exists
         * or the location state is active. At most one field per item is used.
         */
        private boolean checkForLocationField(int position, ListItem item, FieldHandler fh) {
            boolean hasLoc = false;
            List<LocationField> fields = fh.getFieldsOfType(LocationField.class);
            for (LocationField lf : fields) {
                if (!"location".equals(lf.getElement().getName())) {
                    continue;
                }

                boolean hasLocation = false;
                List<LocationData> data = lf.getLocations();
                if (data != null && data.size() > 0) {
                    item.setLocation(data.get(0));
                    hasLocation = true;
                } else {
                    JsonElement geo = lf.getElement().getParams().get("geo_url");
                    if (!GsonProvider.isEmptyJson(geo)) {
                        mLocationItems.append(position, item);
                        if (mGeoUrl == null) {
                            mGeoUrl = geo.getAsString();
                            if (requestLocation()) {
                                // transition to LOC_REQUESTED and wait for the next location event.
                                mLocationState = LOC_REQUESTED;
                            }
                        }
                        hasLocation = mLocationState != LOC_NONE;
                    }
                }

                if (hasLocation) {
                    hasLoc = true;
                    item.mark();
                    break;
                }
            }
            return hasLoc;
        }

        /**
         * A null station clears the locations of the geo-enabled location fields.
         */
        private void insertLocation(FieldHandler fh, @Nullable LocationData station) {
            List<LocationData> locations = station == null ? null : Collections.singletonList(station);
            List<LocationField> fields = fh.getFieldsOfType(LocationField.class);
            for (LocationField lf : fields) {
                if (!"location".equals(lf.getElement().getName())) {
                    continue;
                }
                if (lf.getElement().getParams().get("geo_url") != null) {
                    lf.setLocations(locations);
                }
            }
        }

        private boolean requestLocation() {
            BackendManager.getInstance();
            Backend.requestLocationUpdates();
            return false;
        }

        /**
         * Example: 28.2 s after the start, the second wait is min(10000, max(500, 1800)) = 1800
         * ms. At 29.9 s, it is the 500 ms minimum.
         */
        private void postLocationTimeout(boolean first) {
            // limit the delay to the remaining total time, but wait at least the minimum delay.
            long timeout = Math.min(first ? LOCATION_FIRST_TIMEOUT_MS : LOCATION_SECOND_TIMEOUT_MS,
                    Math.max(LOCATION_MIN_TIMEOUT_MS,
                            LOCATION_TOTAL_TIMEOUT_MS - (SystemClock.elapsedRealtime() - mStartTime)));
            mWorkerHandler.postDelayed(mLocationTimeoutRunnable, timeout);
        }

        private boolean checkGeoPermission() {
            // Either fine or coarse location permission is enough.
            return ActivityCompat.checkSelfPermission(AppWidgetUpdateService.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(AppWidgetUpdateService.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        @Nullable
        private Product getProductByPos(int position) {
            Product p = mProducts.get(position);
            if (p == null) {
                FavoriteProduct f = mFavorites.get(position);
                p = mProductPeer.getByProductId(f.getProductId());
                mProducts.set(position, p);
            }
            return p;
        }

        @NonNull
        private TicketParameters createCartProduct(FieldHandler fieldHandler) {
            JsonObject json = new JsonObject();
            fieldHandler.writeValues(json, true, false);
            TicketParameters product = GsonProvider.getGson().fromJson(json, TicketParameters.class);
            return product;
        }

        @NonNull
        private FieldHandler createFields(Product product) {
            // Loads the product's layout blocks into the shared BlockManager and wraps the
            // resulting layout in a new FieldHandler.
            mBlockManager.reset();
            mBlockManager.setBlocks(product.getLayoutBlocks());
            return new FieldHandler(mViewContext, mBlockManager.getLayout(), product.getProductId(), null,
                    null);
        }
    }
}
