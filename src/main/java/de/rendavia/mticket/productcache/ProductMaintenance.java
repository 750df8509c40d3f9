package de.rendavia.mticket.productcache;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.persistence.product.FavoriteTable.FavoriteColumn;

/**
 * Keeps the favourites in step with the product catalogue: after a product update, favourites
 * whose product is gone are removed, and the change is broadcast (locally).
 */
public class ProductMaintenance {

    public static final String ACTION_PRODUCTS_CHANGED = ProductMaintenance.class.getName() + ".PRODUCTS_CHANGED";

    private final Context context;
    private final DatabaseProvider databaseProvider;

    public ProductMaintenance(Context context, DatabaseProvider databaseProvider) {
        this.context = context.getApplicationContext();
        this.databaseProvider = databaseProvider;
    }

    /** Removes the current backend's favourites of products no longer in the catalogue. */
    public int runMaintenance() {
        int removed = databaseProvider.getWritableDatabase().delete("favorite",
                FavoriteColumn.BACKEND_KEY.columnName + " = ? AND " + FavoriteColumn.FAVORITE_PRODUCT_ID.columnName
                        + " NOT IN (SELECT product_id FROM product)",
                new String[]{BackendManager.getInstance().getBackendKey()});
        if (removed > 0) {
            notifyChanged(context);
        }
        return removed;
    }

    public static void notifyChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PRODUCTS_CHANGED));
    }
}
