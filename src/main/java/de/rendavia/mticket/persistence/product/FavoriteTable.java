package de.rendavia.mticket.persistence.product;

/**
 * The columns of the favorite table. Each constant's name is also its column name (SQL names
 * ignore case), so the constants may stand in SQL as they are.
 */
public final class FavoriteTable {

    public static final String ID_COLUMN = FavoriteColumn.FAVORITE_ID.columnName;

    public enum FavoriteColumn {
        FAVORITE_ID, BACKEND_KEY, FAVORITE_ORDER, FAVORITE_NAME, FAVORITE_PRODUCT_ID, PRODUCT_REF, PRODUCT_PATH,
        FAVORITE_FIELD_VALUES, FAVORITE_FIELD_SUMMARY;

        public final String columnName = name().toLowerCase(java.util.Locale.ROOT);
    }

    private FavoriteTable() {
    }
}
