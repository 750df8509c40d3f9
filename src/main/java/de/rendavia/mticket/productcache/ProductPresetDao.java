/*
 * Stores and loads product presets in the product_presets table, each a ProductSelection keyed by
 * a string identifier. toContentValues writes the identifier and the selection's cart product as
 * Gson JSON. getByIdentifier queries by that key and rebuilds the selection, parsing the JSON back
 * into TicketParameters.
 */
package de.rendavia.mticket.productcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.cart.TicketParameters;
import de.rendavia.mticket.model.product.ProductSelection;

public class ProductPresetDao extends BaseDao {
    private static final String TAG = ProductPresetDao.class.getSimpleName();
    /**
     * Public constant that getIdColumn returns, making identifier the key column for this table.
     */
    public static final String identifierColumn = PresetColumn.IDENTIFIER.columnName;

    public enum PresetColumn {
        IDENTIFIER("identifier"),
        CART_PRODUCT("cart_product");

        public String columnName;

        PresetColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    public ProductPresetDao(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected final String getTableName() {
        return "product_presets";
    }

    @Override
    protected final String getIdColumn() {
        return identifierColumn;
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, Object object) {
        // A null selection leaves values untouched and returns them as passed in.
        ProductSelection productSelection = (ProductSelection) object;

        if (productSelection != null) {
            values.put(PresetColumn.IDENTIFIER.columnName, productSelection.getIdentifier());
            values.put(PresetColumn.CART_PRODUCT.columnName, GsonProvider.getGson().toJson(productSelection.getCartProduct()));
        }

        return values;
    }

    public final ProductSelection getByIdentifier(String identifier) {
        ProductSelection productSelection = null;
        // String.valueOf turns a null identifier into the text "null", so such a lookup matches
        // only a row stored under that literal key.
        Cursor cursor = database.query(getTableName(), null, identifierColumn + " = ?", new String[]{String.valueOf(identifier)}, null, null, null);

        try {
            // If several rows match, each overwrites the previous one and the last is returned; if
            // none match, the result stays null.
            while (cursor.moveToNext()) {
                productSelection = new ProductSelection();
                productSelection.setIdentifier(cursor.getString(cursor.getColumnIndex(PresetColumn.IDENTIFIER.columnName)));
                String cartProduct = cursor.getString(cursor.getColumnIndex(PresetColumn.CART_PRODUCT.columnName));
                productSelection.setCartProduct(GsonProvider.getGson().fromJson(cartProduct, TicketParameters.class));
            }
        } finally {
            // The query runs before the try, so this close happens only once the query itself has
            // returned a cursor.
            cursor.close();
        }

        return productSelection;
    }
}
