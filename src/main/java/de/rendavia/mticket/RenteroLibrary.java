package de.rendavia.mticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.android.libesp.exception.MissingUsernameException;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.fragment.debug.log.JsonLogHelper;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.model.booking.AccessTokenRequest;
import de.rendavia.mticket.model.booking.AccessTokenResponse;
import de.rendavia.mticket.model.product.ShopReference;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.booking.BookingRequest;
import de.rendavia.mticket.storage.log.ActionLogEntry;
import de.rendavia.mticket.storage.log.ActionLogger;
import de.rendavia.mticket.storage.log.ResultLogEntry;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.ticket.RenteroTicketActivity;
import de.rendavia.ticketkauf.callback.AsyncCallbackHost.BuyCallback;
import de.rendavia.ticketkauf.callback.AsyncCallbackHost.ResultCallback;
import de.rendavia.ticketkauf.service.ServiceResponse;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The RENTERO Library entry class.
 */
public abstract class RenteroLibrary
{
    /**
     * The REUQEST_CODE used to be allow handling of results from started activities.
     */
    public static final int LIBRARY_REQUEST_CODE = 8425;

    /**
     * Actions travel as Serializable values in Bundles under DATA_ACTION. Java serializes enum
     * constants by name, so renaming a constant breaks values written under the old name.
     */
    public enum LibraryAction
    {
        /**
         * With this the dashboard is shown.
         */
        SHOW_DASHBOARD,
        
        /**
         * With this you can start the App in product selection or handling. 
         */
        SHOW_PRODUCT_SCREEN,
        
        /**
         * With this you can start the App in info menu.
         */
        SHOW_INFO_SCREEN,
        
        /**
         * With this the Personal Data settings screen is shown
         */
        SHOW_PERSONAL_DATA_SCREEN,
        
        /**
         * With this the change login credentials screen is shown
         */
        SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN,
        
        /**
         * With this the login screen is shown
         */
        SHOW_LOGIN_SCREEN,
        
        /**
         * With this the product list is shown
         */
        SHOW_PRODCUT_LIST_SCREEN,
        
        /**
         * With this the ticket list is shown
         */
        SHOW_TICKET_LIST_SCREEN,
        
        /**
         * With this an activity will be shown what contains a receipt request
         */
        SHOW_REQUEST_RECEIPT,
        
        /**
         * With this a tab is entered
         */
        ENTER_TAB
    }

    /**
     * TAG is the simple class name, "RenteroLibrary".
     */
    public static final String TAG = RenteroLibrary.class.getSimpleName();
    
    /**
     * Each prefix ends in a dot, so an appended setting name forms a dotted key.
     */
    public static final String SETTING_BASE_LOCATIONPICKER = "de.rendavia.mticket.RenteroLibrary.LOCATIONPICKER.";
    public static final String SETTING_BASE_JOURNEYPLANNER = "de.rendavia.mticket.RenteroLibrary.JOURNEYPLANNER.";
    public static final String SETTING_BASE_PRODUCTLIST = "de.rendavia.mticket.RenteroLibrary.PRODUCTLIST.";
    public static final String SETTING_BASE_TICKETLIST = "de.rendavia.mticket.RenteroLibrary.TICKETLIST.";
    
    /**
     * There is no trailing dot here; each derived key adds its own, for example DATA_ACTION is
     * "de.rendavia.mticket.RenteroLibrary.ACTION".
     */
    private static final String EXTRA_BASE = "de.rendavia.mticket.RenteroLibrary";
    
    /**
     * An action within the Library, passed as a {@link LibraryAction}.
     */
    public static final String DATA_ACTION = EXTRA_BASE + ".ACTION";

    public static final String EXTRA_DATA = EXTRA_BASE + ".DATA";
    
    public static final String EXTRA_LOCATION = EXTRA_BASE + ".LOCATION";
    
    /**
     * The RenteroLibraryProduct for the ProductScreen 
     */
    public static final String DATA_PRODUCT = EXTRA_BASE + ".PRODUCT";
    
    /**
     * The RenteroLibrarySimpleProduct for the ProductScreen 
     */
    public static final String DATA_SIMPLE_PRODUCT = EXTRA_BASE + ".SIMPLE_PRODUCT";
    
    public static final String DATA_RELATION_PRODUCT = EXTRA_BASE + ".RELATION_PRODUCT";

    public static final String DATA_RELATION_PRODUCT_PRODUCT = EXTRA_BASE + ".RELATION_PRODUCT_PRODUCT";
    
    public static final String DATA_TICKETLIST_TAB = EXTRA_BASE + ".TICKETLIST_TAB";

    /**
     * The key text ends in ".TAB_ENTER_ACTION", not in a form of the constant's name, and readers
     * of this key must use that text.
     */
    public static final String DATA_TAB_INIT_ACTION = EXTRA_BASE + ".TAB_ENTER_ACTION";

    public static final String EXTRA_BACKEND = EXTRA_BASE + ".BACKEND";
    
    private static RenteroLibraryNavigationDrawerHandler sNavigationDrawerHandler;
    
    private static RenteroLibraryTabBarHandler sTabBarHandler;

    /**
     * The private constructor together with abstract means the class cannot be instantiated or
     * subclassed from outside; only its static members are used.
     */
    private RenteroLibrary()
    {
    }

    /**
     * Registers a Listener to receive Plugin-Specific Events.
     * 
     */
    @Deprecated
    public static boolean addLibraryEventListener(RenteroLibraryLoginEventListener loginEventListener)
    {
        return RenteroLibraryFacade.addLoginListener(loginEventListener);
    }

    /**
     * Registers a Listener to receive Plugin-Specific Events.
     * 
     */
    @Deprecated
    public static boolean addLibraryEventListener(RenteroLibraryProductSyncEventListener productSyncEventListener)
    {
        return RenteroLibraryFacade.addProductSyncListener(productSyncEventListener);
    }

    /**
     * Registers a Listener to receive Plugin-Specific Events.
     * 
     */
    @Deprecated
    public static boolean addLibraryEventListener(RenteroLibraryPurchaseEventListener purchaseEventListener)
    {
        return RenteroLibraryFacade.addPurchaseListener(purchaseEventListener);
    }

    /**
     * Registers a Listener to receive Plugin-Specific Events.
     * 
     */
    @Deprecated
    public static boolean addLibraryEventListener(RenteroLibraryTicketSyncEventListener2 ticketSyncEventListener)
    {
        return RenteroLibraryFacade.addTicketSyncListener(ticketSyncEventListener);
    }

    /**
     * Registers a Listener to receive Plugin-Specific Events.
     * 
     */
    @Deprecated
    public static boolean addLibraryEventListener(RenteroLibraryTicketDownloadEventListener ticketDownloadEventListener)
    {
        return RenteroLibraryFacade.addTicketDownloadListener(ticketDownloadEventListener);
    }

    /**
     * Removes a Listener to receive Plugin-Specific Events.
     */
    @Deprecated
    public static boolean removeLibraryEventListener(RenteroLibraryLoginEventListener loginEventListener)
    {
        return RenteroLibraryFacade.removeLoginListener(loginEventListener);
    }

    /**
     * Removes a Listener to receive Plugin-Specific Events.
     */
    @Deprecated
    public static boolean removeLibraryEventListener(RenteroLibraryProductSyncEventListener productSyncEventListener)
    {
        return RenteroLibraryFacade.removeProductSyncListener(productSyncEventListener);
    }

    /**
     * Removes a Listener to receive Plugin-Specific Events.
     */
    @Deprecated
    public static boolean removeLibraryEventListener(RenteroLibraryPurchaseEventListener purchaseEventListener)
    {
        return RenteroLibraryFacade.removePurchaseListener(purchaseEventListener);
    }

    /**
     * Removes a Listener to receive Plugin-Specific Events.
     */
    @Deprecated
    public static boolean removeLibraryEventListener(RenteroLibraryTicketSyncEventListener2 ticketSyncEventListener)
    {
        return RenteroLibraryFacade.removeTicketSyncListener(ticketSyncEventListener);
    }

    /**
     * Removes a Listener to receive Plugin-Specific Events.
     */
    @Deprecated
    public static boolean removeLibraryEventListener(RenteroLibraryTicketDownloadEventListener ticketDownloadEventListener)
    {
        return RenteroLibraryFacade.removeTicketDownloadListener(ticketDownloadEventListener);
    }

    /**
     * Add a listener for {@link RenteroLibraryLoginEventListener} 
     * 
     * @param loginEventListener the listener to add
     * @return true if the listener has been added
     * 
     */
    public static boolean addLoginEventListener(RenteroLibraryLoginEventListener loginEventListener)
    {
        return RenteroLibraryFacade.addLoginListener(loginEventListener);
    }

    /**
     * Remove a listener for {@link RenteroLibraryLoginEventListener} 
     * 
     * @param loginEventListener the listener to remove
     * @return true if the listener has been removed
     * 
     */
    public static boolean removeLoginEventListener(RenteroLibraryLoginEventListener loginEventListener)
    {
        return RenteroLibraryFacade.removeLoginListener(loginEventListener);
    }

    /**
     * Add a listener for {@link RenteroLibraryProductSyncEventListener} 
     * 
     * @param productSyncEventListener the listener to add
     * @return true if the listener has been added
     * 
     */
    public static boolean addProductSyncEventListener(RenteroLibraryProductSyncEventListener productSyncEventListener)
    {
        return RenteroLibraryFacade.addProductSyncListener(productSyncEventListener);
    }    

    /**
     * Remove a listener for {@link RenteroLibraryProductSyncEventListener} 
     * 
     * @param productSyncEventListener the listener to remove
     * @return true if the listener has been removed
     * 
     */
    public static boolean removeProductSyncEventListener(RenteroLibraryProductSyncEventListener productSyncEventListener)
    {
        return RenteroLibraryFacade.removeProductSyncListener(productSyncEventListener);
    }    

    /**
     * Add a listener for {@link RenteroLibraryPurchaseEventListener} 
     * 
     * @param purchaseEventListener the listener to add
     * @return true if the listener has been added
     * 
     */
    public static boolean addPurchaseEventListener(RenteroLibraryPurchaseEventListener purchaseEventListener)
    {
        return RenteroLibraryFacade.addPurchaseListener(purchaseEventListener);
    }    

    /**
     * Remove a listener for {@link RenteroLibraryPurchaseEventListener} 
     * 
     * @param purchaseEventListener the listener to remove
     * @return true if the listener has been removed
     * 
     */
    public static boolean removePurchaseEventListener(RenteroLibraryPurchaseEventListener purchaseEventListener)
    {
        return RenteroLibraryFacade.removePurchaseListener(purchaseEventListener);
    }    

    /**
     * Add a listener for {@link RenteroLibraryTicketDownloadEventListener} 
     * 
     * @param ticketDownloadEventListener the listener to add
     * @return true if the listener has been added
     * 
     */
    public static boolean addTicketDownloadEventListener(RenteroLibraryTicketDownloadEventListener ticketDownloadEventListener)
    {
        return RenteroLibraryFacade.addTicketDownloadListener(ticketDownloadEventListener);
    }    

    /**
     * Remove a listener for {@link RenteroLibraryTicketDownloadEventListener} 
     * 
     * @param ticketDownloadEventListener the listener to remove
     * @return true if the listener has been removed
     * 
     */
    public static boolean removeTicketDownloadEventListener(RenteroLibraryTicketDownloadEventListener ticketDownloadEventListener)
    {
        return RenteroLibraryFacade.removeTicketDownloadListener(ticketDownloadEventListener);
    }    

    /**
     * Add a listener for {@link RenteroLibraryTicketSyncEventListener2} 
     * 
     * @param ticketSyncEventListener the listener to add
     * @return true if the listener has been added
     * 
     */
    public static boolean addTicketSyncEventListener(RenteroLibraryTicketSyncEventListener2 ticketSyncEventListener)
    {
        return RenteroLibraryFacade.addTicketSyncListener(ticketSyncEventListener);
    }    

    /**
     * Remove a listener for {@link RenteroLibraryTicketSyncEventListener2} 
     * 
     * @param ticketSyncEventListener the listener to remove
     * @return true if the listener has been removed
     * 
     */
    public static boolean removeTicketSyncEventListener(RenteroLibraryTicketSyncEventListener2 ticketSyncEventListener)
    {
        return RenteroLibraryFacade.removeTicketSyncListener(ticketSyncEventListener);
    }    

    /**
     * Remote sync of the Product List and all Manifests.
     * 
     * @param context
     *            any context
     * @param isSilent
     *            Whether the products should be hidden in meantime for the user or not.
     * @return true if synchronisation was started, false if synchronisation could not be started like because of a running sync-
     */
    public static boolean syncProducts(Context context, boolean isSilent)
    {
    	// The short form fetches new data only; completeRefresh is false.
    	return syncProducts(context, isSilent, false);
    }

    /**
     * Remote sync of the Product List and all Manifests.
     * 
     * @param context
     *            any context
     * @param isSilent
     *            Whether the products should be hidden in meantime for the user or not.
     * @param completeRefresh
     *            Whether to do a complete refresh (true) or only fetch new data (false)
     * @return true if synchronisation was started, false if synchronisation could not be started like because of a running sync-
     */
    public static boolean syncProducts(Context context, boolean isSilent, boolean completeRefresh)
    {
    	boolean result = false;
    	RuntimeException throwable = null;
    	
    	// The catch only records the exception and rethrows it, so callers see the same failure
    	// while the finally block still writes a log entry carrying it. When startManifestSync
    	// throws, result stays false in that entry.
    	try 
    	{
    		result = RenteroLibraryFacade.startManifestSync(context, isSilent, completeRefresh);
    	} 
		catch (RuntimeException e) 
		{
			throwable = e;
			throw e;
		} 
    	finally
    	{
    		// This runs in finally, so anything thrown while logging would replace the pending
    		// exception or return value. A null cache manager means no entry is written; the sync
    		// result is unaffected.
    		ActionLogger logger = RenteroLibraryFacade.getCacheManager();
    		if (logger != null)
    		{
    			// Each call builds a fresh JSON object. The "silent" and "completeRefresh" keys
    			// record the arguments exactly as they were passed.
    			JsonObject data = JsonLogHelper.contextJson(context);
    			data.addProperty("silent", isSilent);
    			data.addProperty("completeRefresh", completeRefresh);
    			
    			logger.insert(new ActionLogEntry(3, "syncProducts", throwable,
    					data, JsonLogHelper.successJson(result)));
    			logger.flush();
    		}
    	}
    	
    	return result; 
    }

    public static void updateOverviewList(Context context) {
    	
    	RuntimeException throwable = null;
    	
    	try {
    		// A failure is recorded and rethrown so that the finally block can log it before it
    		// propagates.
    		RenteroLibraryFacade.updateWidgets(context);
    	} catch (RuntimeException e) {
    		throwable = e;
			throw e;
    	} finally {
    		ActionLogger logger = RenteroLibraryFacade.getCacheManager();
    		if (logger != null) {
    			JsonObject data = JsonLogHelper.contextJson(context);
    			
    			logger.insert(new ActionLogEntry(3, "syncProducts", throwable,
    					data, JsonLogHelper.successJson(true)));
    			logger.flush();
    		}
    	}
    	
    }
    /**
     * Checks if products have been synced yet. The result of this is non-deterministic, since a sync could have been started already and
     * not completed by now.
     * 
     * @return true if product synchronization has been completed and at least one product synchronized.
     */
    public static boolean hasSyncedProducts()
    {
        return RenteroLibraryFacade.isProductSyncCompleted();
    }

    /**
     * Checks if this is the first Product Sync
     */
    public static boolean isFirstProductSync(Context context) {
        return AppSyncHelper.isManifestSyncMissing(context);
    }

    /**
     * The last Product Sync
     * 
     * @return time in ms
     */
    public static long getLastProductSyncDate(Context context) {
        return AppSyncHelper.getLastManifestSync(context);
    }

    /**
     * Starts the Product List activity
     * 
     * @param activity.
     * @param replaceRoot if this is true, the root action will be replaced by SHOW_PRODCUT_LIST_SCREEN 
     * @return RequestCode to use with @link {@link Activity#onActivityResult(int, int, Intent)}
     */
    public static int showProductListScreen(Activity activity, boolean replaceRoot) throws IllegalArgumentException
    {
        // initialize runs first because the current backend is read right after.
        RenteroLibraryFacade.initialize(activity);
    	Backend backend = BackendManager.getInstance();
    	backend.hasProducts();
    	
    	RenteroIntentBuilder builder = new RenteroIntentBuilder();
    	
    	// The root action is only set when replaceRoot is true; otherwise the builder keeps
    	// whatever root it defaults to.
    	if (replaceRoot) {
    	    builder.rootAction(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    	}
    	
    	// The activity is started directly with LIBRARY_REQUEST_CODE rather than via openLibrary,
    	// so the returned code is always that constant.
    	activity.startActivityForResult(builder
    	        .showProductList()
    	        .create(activity), LIBRARY_REQUEST_CODE);
    	
    	return LIBRARY_REQUEST_CODE;
    }
    
    /**
     * Starts the Product List activity
     * 
     * @param activity.
     * @return RequestCode to use with @link {@link Activity#onActivityResult(int, int, Intent)}, can be null/0 on failure
     */
    public static int showProductListScreen(Activity activity)
    {
    	// result stays 0 if opening throws. That 0 only reaches the log, because the exception
    	// propagates.
    	RuntimeException throwable = null;
    	int result = 0;
    	
    	try {
    		RenteroLibraryFacade.initialize(activity);
    		Bundle data = new Bundle();
    		// EXTRA_BASE + ".ACTION" is the same string as DATA_ACTION,
    		// "de.rendavia.mticket.RenteroLibrary.ACTION", so both spellings must stay in step.
    		data.putSerializable(EXTRA_BASE + ".ACTION", LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    		result = RenteroLibraryFacade.openLibrary(activity, data, true);
    	} 
		catch (RuntimeException e) {
			throwable = e;
			throw e;
		}
    	finally {
            ActionLogger db = RenteroLibraryFacade.getCacheManager();
            if (db != null) {
        		JsonObject data = JsonLogHelper.contextJson(activity);
            	db.insert(new ActionLogEntry(2, "showProductListScreen", throwable,
            			data, JsonLogHelper.resultCodeJson(result)));
            	db.flush();
            }
    	}
    	
    	return result; 
    }
    
    /**
     * Get the Timezone which the backend used.
     * 
     * @param context
     * @return
     */
    public static TimeZone getTimezone(Context context)
    {
    	// initialize runs first because the time zone comes from the current backend.
    	RenteroLibraryFacade.initialize(context);
    	Backend backend = BackendManager.getInstance();
    	return backend.getTimeZone();
    }
    
    /**
     * Checks if a product is purchaseable within the previous synchronized product list.
     * 
     * @param context
     *            any context
     * @param product
     *            The product which needs validation.
     * @return <code>true</code> only if there is a purchaseable product inside the synchronized product list, otherwise
     *         <code>false</code>
     */
    public static boolean purchaseableProduct(Context context, RenteRoMobileShopProductData product)
    {
    	boolean matched = false;
    	RuntimeException throwable = null;
    	RenteroLibraryProduct libProd = null;
    	
    	try {
    		RenteroLibraryFacade.initialize(context);
    		libProd = new RenteroLibraryProduct(product);
    		ProductMatcher matcher = new ProductMatcher(context.getApplicationContext(), libProd);
    		matched = matcher.hasMatch();
    	} catch (RuntimeException e) {
    		throwable = e;
    		throw e;
    	}
    	finally {
    		ActionLogger db = RenteroLibraryFacade.getCacheManager();
            if (db != null) {
        		JsonObject data = JsonLogHelper.contextJson(context);
        		// libProd stays null when its constructor throws, so it is added to the log only
        		// once it was built.
        		if (libProd != null) {
        			data.add("libraryProduct", JsonLogHelper.getGson().toJsonTree(libProd, RenteroLibraryProduct.class));
        		}
        		data.add("productData", JsonLogHelper.productDataJson(product));
        		
            	db.insert(new ResultLogEntry(1, "purchaseableProduct", data,
            			new JsonPrimitive(matched), throwable));
            	db.flush();
            }
    	}
    	
    	return matched;
    }

    /**
     * Checks if a simple product is purchaseable by its tms identifier within the previous synchronized product list.
     * 
     * @param context
     *            any context
     * @param simpleProduct
     *            The simple product which needs validation.
     * @return <code>true</code> only if there is a purchaseable product inside the synchronized product list, otherwise
     *         <code>false</code>
     */
    public static boolean purchaseableProduct(Context context, RenteRoMobileShopSimpleProductData simpleProduct)
    {
    	boolean matched = false;
    	RuntimeException throwable = null;
    	String ident = null;
    	
    	try {
    		RenteroLibraryFacade.initialize(context);
    		ident = simpleProduct.getTMSIdentifier();
    		TicketValidator matcher = new TicketValidator(context, ident);    		
    		matched = matcher.isValid();
    	} catch (RuntimeException e) {
    		throwable = e;
    		throw e;
    	}
    	finally {
    		ActionLogger db = RenteroLibraryFacade.getCacheManager();
            if (db != null) {
        		JsonObject data = JsonLogHelper.contextJson(context);
        		// ident is read before the validator is built, so the log still names it when
        		// validation throws.
        		if (ident != null) {
        			data.add("ident", JsonLogHelper.getGson().toJsonTree(ident));
        		}
        		data.add("simpleProductData", JsonLogHelper.simpleProductDataJson(simpleProduct));
        		
            	db.insert(new ResultLogEntry(1, "purchaseableProduct", data,
            			new JsonPrimitive(matched), throwable));
            	db.flush();
            }
    	}
    	
    	return matched;
    }
    
    /**
     * Shows the Product Screen
     * 
     * @param activity
     * @param product
     * @return RequestCode to use with @link {@link Activity#onActivityResult(int, int, Intent)}, can be null/0 on failure
     */
    public static int showProduct(Activity activity, RenteRoMobileShopProductData product)
    {
    	RenteroLibraryProduct libProd = null;
    	RuntimeException throwable = null;
    	int result = 0;
    	boolean matched = false;
    	
    	try {
    		RenteroLibraryFacade.initialize(activity);
    		libProd = new RenteroLibraryProduct(product);
    		ProductMatcher matcher = new ProductMatcher(activity.getApplicationContext(), libProd);
    		// matched only goes into the log. The product screen opens whether or not a match was
    		// found.
    		matched = matcher.hasMatch();
    		
    		Bundle data = new Bundle();
    		data.putSerializable(EXTRA_BASE + ".ACTION", LibraryAction.SHOW_PRODUCT_SCREEN);
    		// EXTRA_BASE + ".PRODUCT" is the same string as DATA_PRODUCT.
    		data.putParcelable(EXTRA_BASE + ".PRODUCT", libProd);
    		
    		result = RenteroLibraryFacade.openLibrary(activity, data, true);  
    	} catch (RuntimeException e) {
    		throwable = e;
    		throw e;
    	}
    	finally {
    		ActionLogger db = RenteroLibraryFacade.getCacheManager();
            if (db != null) {
        		JsonObject data = JsonLogHelper.contextJson(activity);
        		if (libProd != null) {
        			data.add("libraryProduct", JsonLogHelper.getGson().toJsonTree(libProd, RenteroLibraryProduct.class));
        		}
        		data.add("productData", JsonLogHelper.productDataJson(product));
        		
        		JsonObject resultJson = JsonLogHelper.successJson(matched);
        		resultJson.addProperty("result", result);
        		
            	db.insert(new ResultLogEntry(2, "showProduct", data,
            			resultJson, throwable));
            	db.flush();
            }
    	}
    	
    	return result;
    }

    /**
     * Shows the Manifest from product identified by its tms identifier.
     * 
     * @param activity
     * @param simpleProduct
     * @return RequestCode to use with @link {@link Activity#onActivityResult(int, int, Intent)}, can be null/0 on failure
     */
    public static int showProduct(Activity activity, RenteRoMobileShopSimpleProductData simpleProduct)
    {
    	boolean matched = false;
    	RuntimeException throwable = null;
    	RenteroLibrarySimpleProduct prod = null;
    	int result = 0;
    	
    	try {
    		RenteroLibraryFacade.initialize(activity);
    		prod = new RenteroLibrarySimpleProduct(simpleProduct);
    		TicketValidator matcher = new TicketValidator(activity.getApplicationContext(), prod.getIdentifier());
    		// matched only goes into the log. The screen opens even when the validator rejects the
    		// identifier.
    		matched = matcher.isValid();
    		
    		Bundle data = new Bundle();
    		data.putSerializable(EXTRA_BASE + ".ACTION", LibraryAction.SHOW_PRODUCT_SCREEN);
    		// EXTRA_BASE + ".SIMPLE_PRODUCT" is the same string as DATA_SIMPLE_PRODUCT.
    		data.putParcelable(EXTRA_BASE + ".SIMPLE_PRODUCT", prod);
    		
    		result = RenteroLibraryFacade.openLibrary(activity, data, true);  
    	} catch (RuntimeException e) {
    		throwable = e;
    		throw e;
    	}
    	finally {
    		ActionLogger db = RenteroLibraryFacade.getCacheManager();
            if (db != null) {
        		JsonObject data = JsonLogHelper.contextJson(activity);
        		// prod stays null when its constructor throws, so only the raw simple product data
        		// is logged then.
        		if (prod != null) {
        			data.add("libProd", JsonLogHelper.getGson().toJsonTree(prod, RenteroLibrarySimpleProduct.class));
        		}
        		data.add("simpleProductData", JsonLogHelper.simpleProductDataJson(simpleProduct));
        		
        		JsonObject resultJson = JsonLogHelper.successJson(matched);
        		resultJson.addProperty("result", result);
        		
            	db.insert(new ResultLogEntry(2, "showProduct", data,
            			resultJson, throwable));
            	db.flush();
            }
    	}
    	
    	return result;  
    }
    
    /**
     * Shows the Product Screen with manifest of the product referenced
     * by the {@link RenteRoMobileShopRelationData}
     * 
     * @param activity
     * @param relationData
     * @return RequestCode to use with @link {@link Activity#onActivityResult(int, int, Intent)}, can be null/0 on failure
     */
    public static int showProduct(Activity activity, RenteRoMobileShopRelationData relationData)
    {
    	ShopReference ref = null;
    	RuntimeException throwable = null;
    	int result = 0;
    	
    	try {
    		RenteroLibraryFacade.initialize(activity);
    		ref = new ShopReference(relationData);
    		Bundle data = new Bundle();
    		data.putSerializable(EXTRA_BASE + ".ACTION", LibraryAction.SHOW_PRODUCT_SCREEN);
    		// EXTRA_BASE + ".RELATION_PRODUCT" is the same string as DATA_RELATION_PRODUCT.
    		data.putParcelable(EXTRA_BASE + ".RELATION_PRODUCT", ref);
    		
    		result = RenteroLibraryFacade.openLibrary(activity, data, true);  
    	} catch (RuntimeException e) {
    		throwable = e;
    		throw e;
    	}
    	finally {
    		ActionLogger db = RenteroLibraryFacade.getCacheManager();
            if (db != null) {
        		JsonObject data = JsonLogHelper.contextJson(activity);
        		// ref stays null when the ShopReference constructor throws; the raw relation data
        		// is logged in every case.
        		if (ref != null) {
        			data.add("prodIdent", JsonLogHelper.getGson().toJsonTree(ref, ShopReference.class));
        		}
        		data.add("simpleProductData", JsonLogHelper.relationDataJson(relationData));
        		
        		// No product matching happens on this path, so success is logged as true and only
        		// the request code varies.
        		JsonObject resultJson = JsonLogHelper.successJson(true);
        		resultJson.addProperty("result", result);
        		
            	db.insert(new ResultLogEntry(2, "showProduct", data,
            			resultJson, throwable));
            	db.flush();
            }
    	}
    	
    	return result;
    }
   
    /**
     * Shows the Product Screen with manifest of the this product.
     * 
     * @param activity
     * @param relationProduct
     * @return RequestCode to use with @link {@link Activity#onActivityResult(int, int, Intent)}, can be null/0 on failure
     */
    public static int showProduct(Activity activity, RenteRoMobileShopRelationProduct relationProduct)
    {
    	RuntimeException throwable = null;
    	int result = 0;
    	
    	try {
    	    // The null check sits inside the try, so this rejection is logged like any other
    	    // failure.
    	    if (relationProduct == null) {
                throw new IllegalArgumentException("relationProduct == null");
            }
    	    
    		RenteroLibraryFacade.initialize(activity);
    		
    		Bundle data = new Bundle();
    		data.putSerializable(EXTRA_BASE + ".ACTION", LibraryAction.SHOW_PRODUCT_SCREEN);
    		// EXTRA_BASE + ".RELATION_PRODUCT_PRODUCT" is the same string as
    		// DATA_RELATION_PRODUCT_PRODUCT.
    		data.putParcelable(EXTRA_BASE + ".RELATION_PRODUCT_PRODUCT", relationProduct);
    		
    		result = RenteroLibraryFacade.openLibrary(activity, data, true);
    	} catch (RuntimeException e) {
    		throwable = e;
    		throw e;
    	}
    	finally {
    		ActionLogger db = RenteroLibraryFacade.getCacheManager();
            if (db != null) {
        		JsonObject data = JsonLogHelper.contextJson(activity);
        		data.add("relationProduct", JsonLogHelper.getGson().toJsonTree(relationProduct, RenteRoMobileShopRelationProduct.class));

        		JsonObject resultJson = JsonLogHelper.successJson(true);
        		resultJson.addProperty("result", result);
        		
            	db.insert(new ResultLogEntry(2, "showProduct", data,
            			resultJson, throwable));
            	db.flush();
            }
    	}
    	
    	return result;
    }
    
    /** 
     * Fetches the product relation for this {@link RenteRoMobileShopRelationData}.
     * 
     * @throws IllegalArgumentException if relationData or callback is null
     */
    public static Cancelable loadRelationProduct(Context context, RenteRoMobileShopRelationData relationData, RenteroLibraryRelationProductRequestCallback callback) {
        boolean result = false;
        ShopReference ref = null;
        RuntimeException throwable = null;
        
        try {
            // Both arguments are checked inside the try, so an IllegalArgumentException from here
            // is logged like any other failure. It is thrown before the facade is initialized.
            if (relationData == null) {
                throw new IllegalArgumentException("relationData == null");
            }
            
            if (callback == null) {
                throw new IllegalArgumentException("callback == null");
            }
            
            ref = new ShopReference(relationData);
            RenteroLibraryFacade.initialize(context);
            Cancelable cancel  = RenteroLibraryFacade.loadRelationProduct(context, ref, relationData, callback);
            result = cancel != null;
            
            // The return value is fixed before finally runs, and result is set just above it, so
            // the log shows "Cancelable" whenever a non-null handle is returned.
            return cancel;
        } catch (RuntimeException e) {
            throwable = e;
            throw e;
        }
        finally {
            ActionLogger db = RenteroLibraryFacade.getCacheManager();
            if (db != null) {
                JsonObject data = JsonLogHelper.contextJson(context);
                if (ref != null) {
                    data.add("relIdent", JsonLogHelper.getGson().toJsonTree(ref, ShopReference.class));
                }
                data.add("relationData", JsonLogHelper.relationDataJson(relationData));
                
                // Success here means no exception was thrown, whether or not the returned handle
                // is null.
                JsonObject resultJson = JsonLogHelper.successJson(throwable == null);
                resultJson.addProperty("result", result ? "Cancelable" : "null");
                
                db.insert(new ResultLogEntry(3, "loadRelationProduct", data,
                        resultJson, throwable));
                db.flush();
            }
        }
    }

    /**
     * Initializes syncing of ticket data from the Rentero backend back to this app.
     * This is similiar to syncProducts and followed by downloadTickets afterwards if ticket was updated.
     *
     * @param context
     *            any context
     * @param isSilent
     *            Whether the tickets should be synced in background or not.
     * @return true if synchronisation was started, false if synchronisation could not be started like because of a running sync-
     */
    public static boolean syncTickets(Context context, boolean isSilent)
    {
        // Unlike syncProducts, the short form defaults to a full sync (forcedFullSync true).
        return syncTickets(context, isSilent, true);
    }

    /**
     * Initializes syncing of ticket data from the Rentero backend back to this app.
     * This is similar to syncProducts and followed by downloadTickets afterwards if ticket was updated.
     *
     * @param context
     *            any context
     * @param isSilent
     *            Whether the tickets should be synced in background or not.
     * @return true if synchronisation was started, false if synchronisation could not be started like because of a running sync-
     */
    public static boolean syncTickets(Context context, boolean isSilent, boolean forcedFullSync)
    {
        return RenteroLibraryFacade.startTicketSync(context, isSilent, forcedFullSync, null);
    }

    /**
     * A {@link AlertDialog.Builder} to inform the user about a failed download and give him
     * the opportunity to download it again.
     *
     * @param context       {@link Context} used to create various views
     * @param ticketMeta    the ticketmeta of the incomplete downloaded ticket
     * @return              the {@link AlertDialog.Builder}
     */
    public static AlertDialog.Builder buildDownloadFailedTicketDialog(final Context context, final BaseTicketMeta ticketMeta) {
        // The purchase id is read once when the builder is made, so ticketMeta must not be null.
        // The dialog is not shown here; the caller must create or show it.
        final String purchaseId = ticketMeta.getPurchaseId();

        return new AlertDialog.Builder(context)
                .setTitle(R.string.error_ticket_downlaod_failed_title)
                .setMessage(R.string.error_ticket_downlaod_failed)
                .setPositiveButton(R.string.error_ticket_downlaod_failed_button_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry downloads only this one purchase, not every pending template.
                        ArrayList<String> ids = new ArrayList<>(1);
                        ids.add(purchaseId);
                        downloadTicketTemplates(context, ids);
                    }
                })
                .setNegativeButton(R.string.error_ticket_downlaod_failed_button_cancel, null);
    }

    /**
     * Initializes ticket template download for available ticket meta.
     * This usually is called after a successful {@link #syncTickets(Context, boolean)} because of the internet call.
     *
     * @param context
     *            any context
     * @return true if the download was started, false if the download could not be started like because of a running download
     */
    public static boolean downloadTicketTemplates(Context context) {
        return RenteroLibraryFacade.startTicketDownload(context);
    }

    /**
     * Initializes ticket template download for available ticket meta.
     * This usually is called after a successful {@link #syncTickets(Context, boolean)} because of the internet call.
     *
     * @param context
     *            any context
     * @param ids
     *            List of purchase ids to download
     * @return true if the download was started, false if the download could not be started like because of a running download
     */
    public static boolean downloadTicketTemplates(Context context, ArrayList<String> ids) {
        return RenteroLibraryFacade.startTicketDownloadIds(context, ids);
    }

    /**
     * Checks if tickets have been synced yet. The result of this is non-deterministic, since a sync could have been started already and
     * not completed by now.
     *
     * @return true if ticket synchronization has been completed and at least one ticket synchronized.
     */
    public static boolean hasSyncedTickets()
    {
        return RenteroLibraryFacade.isTicketSyncCompleted();
    }

    /**
     * Checks if this is the first Ticket Sync
     */
    public static boolean isFirstTicketSync(Context context) {
        return AppSyncHelper.isTicketSyncMissing(context);
    }

    /**
     * The last Ticket Sync
     *
     * @return time in ms
     */
    public static long getLastTicketSyncDate(Context context) {
        return AppSyncHelper.getLastTicketSync(context);
    }

    /**
     * Starts the Ticket List activity
     *
     * @param activity.
     * @return
     */
    public static int showTicketListScreen(Activity activity)
    {
        RenteroLibraryFacade.initialize(activity);

        Bundle data = new Bundle();
        data.putSerializable(EXTRA_BASE + ".ACTION", LibraryAction.SHOW_TICKET_LIST_SCREEN);
        int requestCode = RenteroLibraryFacade.openLibrary(activity, data, true);

        return requestCode;
    }

    /**
     * Starts the Ticket List activity
     *
     * @param activity a running activity
     * @param tabId    tab to enter as initial tab
     * @return request code for started intent
     */
    public static int showTicketListScreen(Activity activity, TicketListTabId tabId) {
        // The tab id travels in the data built by RenteroIntentBuilder instead of in a plain
        // action bundle.
        RenteroLibraryFacade.initialize(activity);
        final Bundle data = new RenteroIntentBuilder()
                .showTicketsTab(tabId)
                .createData();

        return RenteroLibraryFacade.openLibrary(activity, data, true);
    }

    /**
     * Return a list of BaseTicketMeta
     *
     * @param context
     * @return list of BaseTicketMeta
     */
    public static List<BaseTicketMeta> getTickets(Context context)
    {
        // initialize runs before the DAO is built on the shared DatabaseProvider instance.
        RenteroLibraryFacade.initialize(context);
        TicketMetaDao db = new TicketMetaDao(context, DatabaseProvider.getInstance(context));
        return db.getAllForBackend();
    }

    /**
     * Shows a ticket in through the {@link RenteroTicketActivity}
     *
     * @param context
     */
    public static void showTicket(Context context, String purchaseId) throws TicketNotFoundException
    {
        // TicketNotFoundException is a declared exception, so callers must catch or declare it
        // when passing a purchase id.
        RenteroTicketActivity.showTicket(context, purchaseId);
    }

    /**
     * Starts the Info activity
     *
     * @param activity.
     * @return
     */
    public static int showInfoScreen(Activity activity)
    {
        RenteroLibraryFacade.initialize(activity);

        Bundle data = new Bundle();
        data.putSerializable(EXTRA_BASE + ".ACTION", LibraryAction.SHOW_INFO_SCREEN);
        int requestCode = RenteroLibraryFacade.openLibrary(activity, data, false);

        return requestCode;
    }

    /**
     * Starts the Info activity
     * 
     * @param activity.
     * @param replaceRoot if this is true, the root action will be replaced by SHOW_INFO_SCREEN 
     * @return RequestCode to use with @link {@link Activity#onActivityResult(int, int, Intent)}, can be null/0 on failure
     */
    public static int showInfoScreen(Activity activity, boolean replaceRoot)
    {
        RenteroIntentBuilder builder = new RenteroIntentBuilder();
        
        if (replaceRoot) {
            builder.rootAction(LibraryAction.SHOW_INFO_SCREEN);
        }
        
        activity.startActivityForResult(builder
                .showInfo()
                .create(activity), LIBRARY_REQUEST_CODE);
        
        return LIBRARY_REQUEST_CODE;
    }
    
    /**
     * Starts the Personal Data activity
     * 
     * @param activity.
     * @param replaceRoot if this is true, the root action will be replaced by SHOW_PERSONAL_DATA_SCREEN
     * @return RequestCode to use with @link {@link Activity#onActivityResult(int, int, Intent)}, can be null/0 on failure
     * @throws IllegalArgumentException if the backend lacks the customer data feature
     * @throws IllegalStateException if user is not logged 
     */
    public static int showPersonalData(Activity activity, boolean replaceRoot) throws IllegalArgumentException, IllegalStateException
    {
    	// initialize runs first because the current backend is read right after.
    	RenteroLibraryFacade.initialize(activity);
    	Backend backend = BackendManager.getInstance();
    	// The feature check runs before the login check. A backend without customer data therefore
    	// throws IllegalArgumentException even for a logged-out user.
    	if (!backend.hasCustomerData()) {
    		throw new IllegalArgumentException("Feature CustomerData is missing");
    	}
    	
    	if (!RenteroLibrary.isUserLoggedIn(activity)) {
    		throw new IllegalStateException("User not Logged in");
    	}
    	
        RenteroIntentBuilder builder = new RenteroIntentBuilder();
        
        if (replaceRoot) {
            builder.rootAction(LibraryAction.SHOW_PERSONAL_DATA_SCREEN);
        }
        
    	activity.startActivityForResult(builder
    	        .showPersonalData()
    	        .create(activity), LIBRARY_REQUEST_CODE);
    	
    	return LIBRARY_REQUEST_CODE;
    }	
    
    /**
     * The change login screen is not available; this always throws.
     * 
     * @param activity.
     * @param replaceRoot not used
     * @throws IllegalArgumentException always, as the ChangeCredentials feature is missing
     */
    public static int showLoginData(Activity activity, boolean replaceRoot) throws IllegalArgumentException, IllegalStateException
    {
    	RenteroLibraryFacade.initialize(activity);
    	Backend backend = BackendManager.getInstance();
    	backend.hasChangeCredentials();
    	throw new IllegalArgumentException("Feature ChangeCredentials is missing");
    }
    
    /**
     * Starts the Login activity
     * 
     * @param activity.
     * @return RequestCode to use with @link {@link Activity#onActivityResult(int, int, Intent)}, can be null/0 on failure
     * @throws IllegalStateException if user is already logged in
     */
    public static int showLoginScreen(Activity activity) throws IllegalStateException {
        return RenteroLibrary.showLoginScreen(activity, true);
    }
    
    /**
     * Starts the Login activity
     * 
     * @param activity.
     * @param replaceRoot if this is true, the root action will be replaced by SHOW_LOGIN_SCREEN
     * @return RequestCode to use with @link {@link Activity#onActivityResult(int, int, Intent)}, can be null/0 on failure
     * @throws IllegalStateException if user is already logged in
     */
    public static int showLoginScreen(Activity activity, boolean replaceRoot) throws IllegalStateException {
        // Callers must log out first, for example with logoutCurrentUser, or this throws.
        if (LoginHelper.isLoggedIn(activity)) {
            throw new IllegalStateException("User is already logged in! "
                    + "Please call RenteroLibrary.logoutCurrentUse"
                    + "the current User");
        }
    	
        RenteroIntentBuilder builder = new RenteroIntentBuilder();
        
        if (replaceRoot) {
            builder.rootAction(LibraryAction.SHOW_LOGIN_SCREEN);
        }
        
    	// The activity is started directly with LIBRARY_REQUEST_CODE rather than via openLibrary,
    	// so the returned code is always that constant.
    	activity.startActivityForResult(builder
    	        .showLogin()
    	        .create(activity), LIBRARY_REQUEST_CODE);
    	
    	return LIBRARY_REQUEST_CODE;
    }
    
    /**
     * The Dashboard is not available; nothing is started.
     * 
     * @param activity.
     * @return always -1
     */
    public static int showDashboard(Activity activity) {
        Backend backend = BackendManager.getInstance();
        if (!backend.hasDashboard()) {
            return -1;
        }
        
        return -1;
    }
	
	/**
	 * Shows the default root screen, which is the ticket list.
	 * 
	 * @param activity
	 * @return RequestCode of the started ticket list
	 */
	public static int showDefaultRootScreen(Activity activity)
	{
        RenteroIntentBuilder builder = new RenteroIntentBuilder();
	    Backend backend = BackendManager.getInstance();
	    backend.hasDashboard();
	    
	    return showTicketListScreen(activity);
	}
	
	/**
	 * Checks if a User has Logged in
	 * 
	 * @param context
	 * @return true if User is logged in the backend of the App
	 */
	public static Boolean isUserLoggedIn(Context context)
	{
		return LoginHelper.isLoggedIn(context);
	}
	
	/**
	 * Returns the current user or null if user is not logged in.
	 * 
	 * @param context
	 * @return
	 */
	public static String getCurrentUser(Context context)
	{
		// A missing username becomes null instead of an exception, so callers must check for null.
		try {
			return LoginHelper.getUsername(context);
		} catch (MissingUsernameException e) {
			return null;
		} 
	}
	
	/**
	 * Logs out the current session.
	 * After this call isUserLoggedIn() returns false;
	 *  
	 * @param context
	 * 
	 */
	public static void logoutCurrentUser(Context context)
	{
		LoginHelper.logout(context);
	}

    /**
     * If this is set, this handler is responsible for creating the Navigation Drawer Menu
     *
     * @param handler
     */
    public static void setNavigationDrawerHandler(RenteroLibraryNavigationDrawerHandler handler) {
        // The handler is static, so one handler serves the whole process until it is replaced. It
        // is null until set.
        sNavigationDrawerHandler = handler;
    }

    /**
     * @return the handler for creating a Navigation Drawer menu
     */
    public static RenteroLibraryNavigationDrawerHandler getNavigationDrawerHandler() {
        // Returns null when no handler has been set.
        return sNavigationDrawerHandler;
    }

    /**
     * If this is set, this handler is responsible for creating the Tab Bar Menu
     *
     * @param handler.
     */
	public static void setTabBarHandler(RenteroLibraryTabBarHandler handler) {
        // The handler is static, so one handler serves the whole process until it is replaced. It
        // is null until set.
        sTabBarHandler = handler;
    }

    /**
     * @return the handler for creating a tab bar if present
     */
    public static RenteroLibraryTabBarHandler getTabBarHandler() {
        // Returns null when no handler has been set.
        return sTabBarHandler;
    }

    /**
     * @return a Set of available Backend Keys
     */
    public static Set<String> getBackendKeys(Context ctx) {
        return BackendManager.getBackendKeys();
    }

    /**
     * @return a Set of available Backend Keys
     */
    public static Set<String> getBackendKeys() {
        return BackendManager.getBackendKeys();
    }

    /**
     * Sets a the backend of the App.
     * 
     * @param ctx
     * @param singleBackendKey will be set as Backend Key
     * @throws IllegalArgumentException if the backend key is invalid
     */
    public static void setBackend(Context ctx, String singleBackendKey) {
        // The key is validated first, so an unknown key throws before BackendManager is changed.
        if (!BackendManager.isValidBackendKey(singleBackendKey)) {
            throw new IllegalArgumentException("Invalid backendKey " + singleBackendKey);
        }
        // The application context is passed on, so even when ctx is an Activity nothing
        // shorter-lived than the application is handed over.
        BackendManager.setCurrentBackend(ctx.getApplicationContext(), BackendManager.getBackend(singleBackendKey));
    }

    /**
     * Update Backend with Username and password.
     *  
     * @param singleBackendKey
     * @param newUsername
     * @param newPassword
     * @return true if backend has been found and updated
     * @throws IllegalArgumentException if backend not exists
     */
    public static boolean updateBackend(Context ctx, String singleBackendKey, String newUsername, String newPassword) {
        Backend backend = BackendManager.getBackend(singleBackendKey);
        
        // An unknown key throws, so this method never returns false.
        if (backend == null) {
            throw new IllegalArgumentException("no such backend: " + singleBackendKey);
        }
        
        backend.setUsername(newUsername);
        backend.setPassword(newPassword);
        
        return true;
    }
    
    /**
     * Sets the Selected location of the Location Picker Menu.
     * 
     * @param activity.
     * @param location which has been selected
     */
    public static void setLocationResult(Activity activity, RenteRoMobileShopLocation location) {
        // The location is wrapped in MobileShopLocation and stored under EXTRA_LOCATION with
        // RESULT_OK. The starting activity receives it only once this activity finishes.
        Intent result = new Intent();
        MobileShopLocation ourLocation = new MobileShopLocation(location);
        
        result.putExtra(EXTRA_LOCATION, ourLocation);
        activity.setResult(Activity.RESULT_OK, result);
    }
    
	/**
	 * Registers the action of the Location Picker button in the Main Menu.
	 * The intent is not used.
	 * 
	 * @param action
	 * @param intent
	 */
	public static void setLocationPickerIntent(String action, Intent intent) {
	    RenteroLibraryFacade.checkBackendFeature(action);
	}
		
	/**
	 * Registers the action of the Routenplaner Icon in the Main Menu.
	 * The intent is not used.
	 * 
	 * @param action
	 * @param intent
	 */
	public static void setJourneyPlannerIntent(String action, Intent intent) {
	    RenteroLibraryFacade.checkBackendFeatureSecondary(action);
	}
		
	/**
	 * Registers the action of the Products Icon in the Main Menu.
	 * The intent is not used.
	 * 
	 * @param action
	 * @param intent
	 */
	public static void setProductListIntent(String action, Intent intent) {
	    RenteroLibraryFacade.checkProductListFeature(action);
	}
	
	/**
	 * Sets an intent for performing the Action of the Tickets Icon in the Main Menu.
	 * 
	 * @param action
	 * @param intent
	 */
	public static void setTicketListIntent(String action, Intent intent) {
	    // Unlike the other set*Intent methods, this one passes the intent on together with the
	    // action.
	    RenteroLibraryFacade.putTicketListIntent(action, intent);
	}

    /**
     * Registers the action for external tracking of the backend.
     * The tracker is not used.
     *
     * @param action
     * @param externalTracker
     */
    public static void setExternalTrackerForBackend(Context context, String action,
            RenteroLibraryExternalTracker externalTracker) {

        RenteroLibraryFacade.checkFeatureAccess(context, action);
    }
	
	/**
	 * Sets whether the Drawer Toggle Button acts as a back button.
	 * 
	 * @param enabled
	 */
	public static void setDrawerToggleIsBackButton(boolean enabled) {
	    // This is a single static flag, so it applies to every screen in the process, not to one
	    // activity.
	    RenteroLibraryFacade.enabled = enabled;
	}
	
	/**
	 * This can be called, to get an access token for the current user.
	 * @param context
	 * @param nonce
	 * @param callback
	 */
	public static void requestAccessToken(final Context context, final String nonce, final RenteroLibraryAccessTokenCallback callback) {
	    // Failure codes reaching the callback are -2 when no user is logged in, 401 when
	    // authentication is rejected, the HTTP status for other request errors, and -1 when the
	    // response holds no token. On the -2 path nothing is built or sent, and callback must not
	    // be null because it is used at once.
	    if (!isUserLoggedIn(context)) {
	        callback.onAccessTokenRequestFailed(-2);
	        return;
	    }
	    
	    AccessTokenRequest tokenRequest = new AccessTokenRequest(nonce);
        BookingRequest request = new BookingRequest(context, tokenRequest);
        
	    // Rejected credentials arrive through the BuyCallback and are reported as 401.
	    final BuyCallback buyCallback = new BuyCallback() {
            @Override
            public void onUserAuthentificationWrong() {
                callback.onAccessTokenRequestFailed(401);
            }
        };

		final ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onErrorOccured(HttpResponseStatus responseStatus) {
                // Other request errors pass their HTTP status code through unchanged.
                callback.onAccessTokenRequestFailed(responseStatus.getStatusCode());
            }
		};

        AbstractRequestTask<AccessTokenResponse> task = new AbstractRequestTask<AccessTokenResponse>(
                    context,
                    buyCallback,
                    resultCallback)
        {
            @Override
            protected void onReset() {
                // Nothing to do here
            }

            @Override
            protected void onSuccess(AccessTokenResponse response) {
                // A successful response without a token is still a failure for the caller and is
                // reported as -1.
                if (response.getAccessToken() != null) {
                    callback.onAccessTokenAvailable(response.getAccessToken());
                } else {
                    callback.onAccessTokenRequestFailed(-1);
                }
            }

            @Override
            protected void onFailure(ServiceResponse failedServiceResponse) {
                super.onFailure(failedServiceResponse);
            }
        };

        task.execute(request);
	}
}
