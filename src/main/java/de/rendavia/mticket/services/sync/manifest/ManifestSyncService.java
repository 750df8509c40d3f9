/*
 * Keeps the local manifest, product catalogue and product presets in step with the backend. The
 * static start method decides whether a refresh is due and launches the service once. handleIntent
 * then fetches the manifest and stores its entries, settings, credentials, servers and anonymous
 * type. It downloads products and presets only when their hashes differ from the stored ones, and
 * starts the resource update. Finally it records the backend version and, through the base class,
 * the sync time. Static sIntent links start, stop and onDestroy, and mSyncRequest feeds the base
 * class error handling.
 */
package de.rendavia.mticket.services.sync.manifest;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.SparseArray;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopPrefs;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.repository.DatabaseLogger;
import de.rendavia.mticket.repository.auth.CredentialRepository;
import de.rendavia.mticket.dao.manifest.ManifestEntryTable;
import de.rendavia.mticket.dao.manifest.ManifestSettingTable;
import de.rendavia.mticket.productcache.CategoryRepository;
import de.rendavia.mticket.productcache.CountLoader;
import de.rendavia.mticket.productcache.ProductDao;
import de.rendavia.mticket.productcache.ProductMaintenance;
import de.rendavia.mticket.productcache.ProductPresetDao;
import de.rendavia.mticket.tconnect.TConnectServerDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SignatureException;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.model.log.LogEntry;
import de.rendavia.mticket.model.log.LogEntry.LogLevel;
import de.rendavia.mticket.model.auth.AuthCredential;
import de.rendavia.mticket.model.manifest.Manifest;
import de.rendavia.mticket.model.manifest.ManifestEntry;
import de.rendavia.mticket.model.manifest.ManifestGroup;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rendavia.mticket.model.product.ProductCategoryLink;
import de.rendavia.mticket.model.product.ProductSelection;
import de.rendavia.mticket.request.AbstractHttpRequest;
import de.rendavia.mticket.request.product.DateModelRequest;
import de.rendavia.mticket.request.product.ListResponseRequest;
import de.rendavia.mticket.request.product.MapResponseRequest;
import de.rendavia.mticket.request.product.StaticManifestRequest;
import de.rendavia.mticket.request.product.StaticProductRequest;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.SyncService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ManifestSyncService extends SyncService {

    public static final String TAG = ManifestSyncService.class.getSimpleName();

    private static final String FORCE_COMPLETE_REFRESH = "force_complete_refresh";
    private static final String APP_LANGUAGE = "app_language";

    private static final long CACHE_TIME_MS = 1200000L; // 20min = 60sec * 20
    private static final int ID_NONE = -1;


    /**
     * Intent of the running instance, kept so stop can address it; onDestroy resets it to null.
     */
    private static Intent sIntent;

    /**
     * Starts this service if a refresh is required and it is not already running
     *
     * @param context            the context to use
     * @param resultReceiver     the result Receiver to use
     * @param completeRefresh    if false the Service checks whether a refresh is required
     * @param selectedLanguageId the selected app language
     * @return true if the service was started
     */
    public static boolean start(Context context, ResultReceiver resultReceiver, boolean completeRefresh, String selectedLanguageId) {
        // A forced refresh skips every check. The || chain short-circuits, so
        // updateRenteroInstance only runs when neither the version check nor the language check
        // already asked for a refresh.
        boolean refreshRequired = completeRefresh;
        if (!refreshRequired) {
            refreshRequired = AppSyncHelper.isRenteroVersionChanged(context) || AppSyncHelper.needsLanguageRefresh(context, selectedLanguageId) || AppSyncHelper.updateRenteroInstance(context);
            if (!refreshRequired) {
                // Time-based fallback: with the value from getLastManifestSync at T, a server time
                // of T + 1,200,000 ms does not trigger a refresh, while T + 1,200,001 ms does.
                refreshRequired = (AppSyncHelper.getServerTimeMillis(context) > (AppSyncHelper.getLastManifestSync(context) + CACHE_TIME_MS));
            }
        }
        if (refreshRequired && !isRunning(context)) {
            // A second call while the service is running returns false and does not overwrite this
            // intent or the receiver.
            sIntent = new Intent(context, ManifestSyncService.class);
            sIntent.putExtra("result_receiver", resultReceiver);
            sIntent.putExtra(FORCE_COMPLETE_REFRESH, completeRefresh);
            sIntent.putExtra(APP_LANGUAGE, selectedLanguageId);
            context.startService(sIntent);
            return true;
        }
        return false;
    }

    public static boolean isRunning(Context context) {
        return isRunning(context, ManifestSyncService.class.getName());
    }

    public static void stop(Context context) {
        if (null != sIntent) {
            context.stopService(sIntent);
        }
    }

    public ManifestSyncService() {
        super(TAG, MobileShopPrefKey.LAST_MANIFEST_SYNC);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) throws HttpResponseException, UnsupportedEncodingException, SignatureException, IOException, ServiceException {
        System.currentTimeMillis();

        String language = intent.getStringExtra(APP_LANGUAGE);

        // Runs before any request, so the language passed by start is applied to this sync.
        AppSyncHelper.updateSyncAfterChange(getApplicationContext(), language);
        Backend backend = BackendManager.getInstance();

        if (LoginHelper.isLoggedIn(getApplicationContext()) && LoginHelper.isNetworkAvailable(this)) {
            // A logged-in user with network gets the date-based manifest request; otherwise the
            // static manifest request is used.
            mSyncRequest = new DateModelRequest(getApplicationContext());
        } else {
            mSyncRequest = new StaticManifestRequest(getApplicationContext());
        }
        Manifest manifest = (Manifest) mSyncRequest.execute();
        // Cleared once the manifest request succeeds, so later failures during product or preset
        // download do not attach this request's response status in doInCaseofException.
        mSyncRequest = null;
        if (manifest != null) {
            storeManifest(manifest);

            ProductDao productDao = new ProductDao(getApplicationContext(), mDatabaseProvider);
            boolean completeRefresh = intent.getBooleanExtra(FORCE_COMPLETE_REFRESH, false);
            // A forced refresh from start always reloads products; otherwise they reload only when
            // the manifest's product hash differs from the one stored after the last successful
            // product save.
            if (completeRefresh || isProductUpdateRequired(manifest.getProductHash())) {
                downloadProducts(productDao, manifest.getProductHash());
            }

            new ProductMaintenance(this.getApplicationContext(), mDatabaseProvider).runMaintenance();

            if (DatabaseProvider.hasDatabaseStructureChanged()) {
                // touch the products table after a change of the database structure
                productDao.getCount();
            }

            // update product presets
            if (isProductPresetUpdateRequired(manifest.getPresetHash())) {
                downloadProductPresets(manifest.getPresetHash());
            }

            // Started only after products and presets are handled, and only when a manifest was
            // returned.
            startResourceService(backend, manifest);

            // When the backend version differs from the stored one, or none is stored, both the
            // version and the current server time are saved.
            if (!BackendManager.getInstance().getVersion().equals(MobileShopPrefs.getString(this, MobileShopPrefKey.RENTERO_VERSION, null))) {
                MobileShopPrefs.setString(this, MobileShopPrefKey.RENTERO_VERSION, BackendManager.getInstance().getVersion());
                MobileShopPrefs.setLong(this, MobileShopPrefKey.RENTERO_VERSION_DATE, AppSyncHelper.getServerTimeMillis(this));
            }

            // Reached only when every earlier step returned normally, so the last sync time is not
            // updated when a request throws or when the manifest is null.
            super.handleIntent(intent);

        } else {
            LogCat.e(TAG, "Returned " + Manifest.class.getSimpleName() + " object is null");
        }
    }

    private void storeManifest(Manifest manifest) {
        // wipe current Settings and Groups and Entries and insert new ones

        ManifestEntryTable manifestEntryTable = new ManifestEntryTable(this, mDatabaseProvider);
        manifestEntryTable.clearTable();
        // Entries arrive grouped by group id; each entry is stamped with its map key before its
        // group is saved, so the group id is persisted with it.
        Map<Integer, List<ManifestEntry>> entriesByGroup = manifest.getEntriesByGroup();
        for (Map.Entry<Integer, List<ManifestEntry>> entryList : entriesByGroup.entrySet()) {
            for (ManifestEntry manifestEntry : entryList.getValue()) {
                manifestEntry.setGroupId(entryList.getKey());
            }
            manifestEntryTable.saveAll(entryList.getValue());
        }

        ManifestSettingTable manifestSettingTable = new ManifestSettingTable(this, mDatabaseProvider);
        manifestSettingTable.clearTable();
        manifestSettingTable.insertValues(manifest.getSettings());

        // The size is only an initial capacity; each group adds as many credentials as it has.
        List<AuthCredential> allCredentials = new ArrayList<AuthCredential>(manifest.getGroups().size() * 2);
        for (ManifestGroup manifestGroup : manifest.getGroups()) {
            allCredentials.addAll(manifestGroup.getCredentials());
        }

        CredentialRepository credentialRepository = new CredentialRepository(this, mDatabaseProvider);
        // The credential table is emptied first, so credentials from groups that left the manifest
        // are removed.
        credentialRepository.clearTable();
        credentialRepository.saveAll(allCredentials);

        TConnectServerDao tconnectDao = new TConnectServerDao(this, mDatabaseProvider);
        tconnectDao.replaceList(manifest.getServers());

        // Without an anonymous type in the manifest, the previously stored value stays in place.
        if (manifest.getAnonymousType() != null) {
            PrefsHelper.setString(getApplicationContext(), MobileShopPrefKey.ANONYMOUS_TYPE, manifest.getAnonymousType());
        }
    }

    private void startResourceService(Backend backend, Manifest manifest) {
        Intent serviceIntent = new Intent(this, ResourceService.class);
        serviceIntent.setAction(ResourceService.ACTION_UPDATE);
        // The resource service receives the manifest's resource hash and the backend key and
        // decides on its own what to update.
        serviceIntent.putExtra(ResourceService.EXTRA_HASH, manifest.getResourceHash());
        serviceIntent.putExtra(ResourceService.EXTRA_BACKEND, backend.getBackendKey());
        this.startService(serviceIntent);
    }

    private void downloadProducts(ProductDao productDao, String productHash) throws HttpResponseException, UnsupportedEncodingException, SignatureException, IOException, ServiceException {
        AbstractHttpRequest<List<Product>> request;
        if (LoginHelper.isLoggedIn(getApplicationContext()) && LoginHelper.isNetworkAvailable(this)) {
            // Same choice as for the manifest: the list request when logged in with network, the
            // static product request otherwise.
            request = new ListResponseRequest(getApplicationContext());
        } else {
            request = new StaticProductRequest(getApplicationContext());
        }

        SystemClock.elapsedRealtime();
        List<Product> mobileShopProductList = request.execute();
        request.getResponse().getStatus().getStatusCode();
        SystemClock.elapsedRealtime();

        // The hash is passed along so it is stored only after the products were written.
        storeProducts(productDao, mobileShopProductList, productHash);
        SystemClock.elapsedRealtime();
    }

    private void storeProducts(ProductDao productDao, List<Product> mobileShopProductList, String productHash) {
        SparseArray<ProductCategory> categoryMap = new SparseArray<ProductCategory>();
        List<ProductCategoryLink> linkList = new ArrayList<ProductCategoryLink>();

        // expectedCategoryPathLength stays at or below zero until the first product with a
        // non-empty category path is seen; theFirstProduct is the product that set it.
        int expectedCategoryPathLength = -1;
        Product theFirstProduct = null;
        boolean hasLoggedWarning = false;

        for (Product apiProduct : mobileShopProductList) {
            // Invisible products add no categories or links, yet they are still in the list saved
            // to the product table below.
            if (!apiProduct.isVisible()) {
                continue;
            }

            int productId = apiProduct.getProductId();
            List<ProductCategory> categories = apiProduct.getCategoriesPath();
            int currentCategoryPathLength = categories.size();

            // --- consistency checks
            if (!hasLoggedWarning) {
                // first check for categories being too deep in the tree
                if (currentCategoryPathLength > 2) {
                    saveLogMessage(LogLevel.LEVEL_WARNING, "Category path too deep", "product id=" + apiProduct.getProductId() + " \"" + apiProduct.getTicketName() + "\" (depth=" + categories.size() + ")");
                    hasLoggedWarning = true;
                } else {
                    // categories paths must consistently have the same length
                    if (expectedCategoryPathLength <= 0) {
                        // no non-empty category path seen yet. Save this product
                        // and its category path length for later
                        theFirstProduct = apiProduct;
                        expectedCategoryPathLength = currentCategoryPathLength;
                    } else if (currentCategoryPathLength > 0 && currentCategoryPathLength != expectedCategoryPathLength) {
                        // categories paths have mixed length
                        // we log only once
                        saveLogMessage(LogLevel.LEVEL_WARNING, "Inconsistent category path depth",
                                    "product id=" + theFirstProduct.getProductId() + " \"" + theFirstProduct.getTicketName() + "\" (depth=" + theFirstProduct.getCategoriesPath().size() + ") and product id=" + apiProduct.getProductId() + " \"" +
                                    apiProduct.getTicketName() + "\" (depth=" + categories.size() + ")");
                        hasLoggedWarning = true;
                    }
                }
            }

            // Levels count down along the path: for a path [A, B], A gets level 1 and position 0,
            // B gets level 0 and position 1, and A's parent id is set to B's id.
            int categoryPosition = 0;
            ProductCategory previousCategory = null;
            for (ProductCategory category : categories) {
                // currentCategoryPathLength is decremented at the end of each pass, so the last
                // category in a path always gets level 0.
                category.setLevel(currentCategoryPathLength - 1);
                category.setPosition(categoryPosition);

                // category level consistency check
                if (!hasLoggedWarning) {
                    // a category must always have the same level
                    ProductCategory prevCategory = categoryMap.get(category.getId());
                    if (prevCategory != null) {
                        final int level = category.getLevel();
                        final int prevLevel = prevCategory.getLevel();
                        if (prevLevel != level) {
                            saveLogMessage(LogLevel.LEVEL_WARNING, "Inconsistent category level", "category id=" + category.getId() + " \"" + category.getName() + "\" (level=" + category.getLevel() + ") on product id=" +
                                        apiProduct.getProductId() + " \"" + apiProduct.getTicketName() + "\" was previously at level " + prevCategory.getLevel());
                            hasLoggedWarning = true;
                        }
                    }
                }

                // A category seen on several products is replaced by the latest object, so the
                // saved category carries the level, position and parent from the last path that
                // named it.
                categoryMap.put(category.getId(), category);
                if (previousCategory != null) {
                    // The previous category is already in the map, so setting its parent here
                    // changes the object that will be saved.
                    previousCategory.setParentId(category.getId());
                }

                // One link per category on the path, so a product with a path of two yields two
                // links at levels 1 and 0.
                ProductCategoryLink link = new ProductCategoryLink(productId, category.getId());
                // we save the level of this category within the
                // category path
                link.setLevel(currentCategoryPathLength - 1);
                linkList.add(link);

                previousCategory = category;
                categoryPosition++;
                currentCategoryPathLength--;
            }
        }

        // Flattens the id-keyed map into a list for saving; each category id appears once.
        List<ProductCategory> categoryList = new ArrayList<ProductCategory>(categoryMap.size());
        for (int i = 0, length = categoryMap.size(); i < length; ++i) {
            categoryList.add(categoryMap.valueAt(i));
        }

        // save fetched Data
        SQLiteDatabase db = mDatabaseProvider.getWritableDatabase();
        CategoryRepository categoryDao = new CategoryRepository(getApplicationContext(), mDatabaseProvider);
        CountLoader countDao = new CountLoader(getApplicationContext(), mDatabaseProvider);
        // Products, categories and links are cleared and rewritten in one transaction; if any step
        // throws, endTransaction runs without the success flag and the previous contents are kept.
        db.beginTransaction();
        try {
            productDao.clearTable();
            categoryDao.clearTable();
            countDao.clearTable();

            productDao.saveAll(mobileShopProductList);
            categoryDao.saveAll(categoryList);
            countDao.saveAll(linkList);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Written only after the transaction returns, so a failed save leaves the old hash and the
        // next sync tries again.
        PrefsHelper.setString(getApplicationContext(), MobileShopPrefKey.PRODUCT_HASH, productHash);

    }

    private void saveLogMessage(LogLevel level, String title, String message) {
        LogCat.w(TAG, title + ": " + message);
        // Besides the logcat warning, the message is stored as a log entry in the database with
        // the given level and title.
        final LogEntry entry = new LogEntry(level, title);
        entry.setMessage(message);
        new DatabaseLogger(this, DatabaseProvider.getInstance(this)).log(entry);
    }

    private boolean isProductUpdateRequired(String hashFromManifest) {
        // With nothing stored, the default is compared against the manifest hash, so a first sync
        // downloads products unless the two happen to match.
        String storedHash = PrefsHelper.getString(getApplicationContext(), MobileShopPrefKey.PRODUCT_HASH, "");
        return !storedHash.equals(hashFromManifest);
    }

    private boolean isProductPresetUpdateRequired(String hashFromManifest) {
        String storedHash = PrefsHelper.getString(getApplicationContext(), MobileShopPrefKey.PRODUCT_PRESETS_HASH, "");
        return !storedHash.equals(hashFromManifest);
    }

    private void downloadProductPresets(final String presetHash) {
        MapResponseRequest request = new MapResponseRequest(getApplicationContext());
        Map<String, TicketParameters> presets = null;
        // Request failures are only printed, so a failed preset download does not stop the sync.
        try {
            presets = (Map) request.execute();
        } catch (HttpResponseException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }

        // On failure the preset table and the stored hash stay unchanged, so the next sync sees
        // the hash difference and tries again.
        if (presets == null) {
            return;
        }
        List<ProductSelection> presetList = new ArrayList<ProductSelection>();
        Iterator<Map.Entry<String, TicketParameters>> it = presets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TicketParameters> pairs = it.next();
            ProductSelection productSelection = new ProductSelection();
            // Each map key becomes the preset identifier and its ticket parameters become the cart
            // product.
            productSelection.setIdentifier(pairs.getKey());
            TicketParameters cartProduct = pairs.getValue();
            productSelection.setCartProduct(cartProduct);
            presetList.add(productSelection);
        }

        ProductPresetDao productPresetDao = new ProductPresetDao(getApplicationContext(), DatabaseProvider.getInstance(getApplication()));
        // Existing presets are removed before the new set is saved, so presets missing from the
        // response disappear.
        productPresetDao.clearTable();
        productPresetDao.saveAll(presetList);

        // Saved after the presets, so the hash matches what is in the table.
        PrefsHelper.setString(getApplicationContext(), MobileShopPrefKey.PRODUCT_PRESETS_HASH, presetHash);
    }

    @Override
    public void onDestroy() {
        // Clearing the static intent makes a later stop call do nothing until start runs again.
        sIntent = null;
        super.onDestroy();
    }

    @Override
    protected void sendSuccessResult(Intent intent) {
        ResultReceiver receiver = getReceiver(intent);
        // Success is reported with result code 1 together with the bundle collected by the
        // service.
        sendResult(receiver, 1, getServiceResultBundle());
    }
}
