/*
 * Manages the favorite table for the current backend, whose key comes from BackendManager. It
 * reads favourites in their stored order, saves new or changed ones, and deletes those whose
 * product id is no longer in the product table. Listeners hear of changes through a local
 * broadcast of ACTION_PRODUCTS_CHANGED, which runMaintenance sends when it removed rows and which
 * any caller can send through notifyChanged. save and queryFavorites map the same columns, one
 * writing and one reading, so they must be changed together.
 */
package de.rendavia.mticket.productcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.FavoriteProduct;
import de.rendavia.mticket.persistence.product.FavoriteTable;
import de.rendavia.mticket.persistence.product.FavoriteTable.FavoriteColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the favourites in step with the product catalogue: after a product update, favourites
 * whose product is gone are removed, and the change is broadcast (locally).
 */
public class ProductMaintenance {

    /**
     * Prefixing the action with the class name keeps it apart from other actions sent through the
     * local broadcast manager.
     */
    public static final String ACTION_PRODUCTS_CHANGED = ProductMaintenance.class.getName() + ".PRODUCTS_CHANGED";

    private final Context context;
    private final DatabaseProvider databaseProvider;

    public ProductMaintenance(Context context, DatabaseProvider databaseProvider) {
        // Holds the application context, not the one passed in, so an instance kept beyond an
        // activity's life does not hold on to that activity.
        this.context = context.getApplicationContext();
        this.databaseProvider = databaseProvider;
    }

    /** Removes the current backend's favourites of products no longer in the catalogue. */
    public int runMaintenance() {
        // Only rows of the current backend are examined. E.g. favourites for products 3 and 8,
        // with only 3 left in product, delete the row for 8 and return 1.
        int removed = databaseProvider.getWritableDatabase().delete("favorite",
                FavoriteColumn.BACKEND_KEY.columnName + " = ? AND " + FavoriteColumn.FAVORITE_PRODUCT_ID.columnName
                        + " NOT IN (SELECT product_id FROM product)",
                new String[]{BackendManager.getInstance().getBackendKey()});
        // The broadcast goes out only when rows were deleted, so a run with nothing to remove
        // stays silent.
        if (removed > 0) {
            notifyChanged(context);
        }
        return removed;
    }

    public static void notifyChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PRODUCTS_CHANGED));
    }

    /** The current backend's favourites in their order. */
    public List<FavoriteProduct> getFavorites() {
        return queryFavorites(FavoriteColumn.BACKEND_KEY.columnName + " = ?", BackendManager.getInstance().getBackendKey());
    }

    /** The favourite with the id, or null. */
    public FavoriteProduct getFavorite(long id) {
        // Filters by id alone, not by backend, so this can return a favourite of a backend other
        // than the current one.
        List<FavoriteProduct> favorites = queryFavorites(FavoriteTable.ID_COLUMN + " = ?", String.valueOf(id));
        return favorites.isEmpty() ? null : favorites.get(0);
    }

    /** A favourite of the current backend has this name. */
    public boolean containsName(String name) {
        for (FavoriteProduct favorite : getFavorites()) {
            // name must not be null. The comparison is exact and case-sensitive and covers only
            // the current backend's favourites.
            if (name.equals(favorite.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Stores a new favourite (last in order) or updates the one with its id. */
    public void save(FavoriteProduct favorite) {
        SQLiteDatabase db = databaseProvider.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FavoriteColumn.BACKEND_KEY.columnName, favorite.getBackendId());
        values.put(FavoriteColumn.FAVORITE_NAME.columnName, favorite.getName());
        values.put(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName, favorite.getProductId());
        values.put(FavoriteColumn.PRODUCT_REF.columnName, favorite.getRelationRef());
        values.put(FavoriteColumn.PRODUCT_PATH.columnName, favorite.getRelationPath());
        // queryFavorites reads these two columns back into the matching setters, so the pairing of
        // columns and getters must stay the same in both places.
        values.put(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName, favorite.getCartProductJson());
        values.put(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName, favorite.getFieldValuesJson());
        // An id of 0 or more marks a stored row, so a new favourite must carry a negative id. An
        // update leaves favorite_order alone, because the values hold no order.
        if (favorite.getId() >= 0) {
            db.update("favorite", values, FavoriteTable.ID_COLUMN + " = ?", new String[]{String.valueOf(favorite.getId())});
        } else {
            // The new row's order is the number of favourites the current backend already has,
            // e.g. with orders 0, 1 and 2 stored it gets 3 and sorts last. The id from insert is
            // -1 if the insert fails, so that favourite would be inserted again on its next save.
            values.put(FavoriteColumn.FAVORITE_ORDER.columnName, getFavorites().size());
            favorite.setId(db.insert("favorite", null, values));
        }
    }

    private List<FavoriteProduct> queryFavorites(String where, String arg) {
        List<FavoriteProduct> favorites = new ArrayList<>();
        // Ascending favorite_order gives the order that save assigns.
        Cursor c = databaseProvider.getReadableDatabase().query("favorite", null, where, new String[]{arg},
                null, null, FavoriteColumn.FAVORITE_ORDER.columnName);
        try {
            while (c.moveToNext()) {
                FavoriteProduct favorite = new FavoriteProduct();
                favorite.setId(c.getLong(c.getColumnIndex(FavoriteTable.ID_COLUMN)));
                favorite.setBackendId(c.getString(c.getColumnIndex(FavoriteColumn.BACKEND_KEY.columnName)));
                favorite.setName(c.getString(c.getColumnIndex(FavoriteColumn.FAVORITE_NAME.columnName)));
                favorite.setProductId(c.getInt(c.getColumnIndex(FavoriteColumn.FAVORITE_PRODUCT_ID.columnName)));
                favorite.setRelationRef(c.getString(c.getColumnIndex(FavoriteColumn.PRODUCT_REF.columnName)));
                favorite.setRelationPath(c.getString(c.getColumnIndex(FavoriteColumn.PRODUCT_PATH.columnName)));
                favorite.setCartProductJson(c.getString(c.getColumnIndex(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName)));
                favorite.setFieldValuesJson(c.getString(c.getColumnIndex(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName)));
                favorites.add(favorite);
            }
        } finally {
            c.close();
        }
        return favorites;
    }
}
