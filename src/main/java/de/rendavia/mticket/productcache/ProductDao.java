/*
 * Maps rows of the product table to and from Product objects and answers the app's product queries
 * on top of BaseDao. toContentValues flattens a Product into columns: booleans become 0/1, sale
 * dates become epoch milliseconds and layout blocks become a Gson JSON string. fromCursor reverses
 * that for each row a query returns, and also attaches a category path looked up by product id.
 * The query methods build SQL selections that filter on flag columns and on a sale window compared
 * with the server clock from AppSyncHelper. Each query closes its cursor in a finally block,
 * whether or not mapping succeeds.
 */
package de.rendavia.mticket.productcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.AppSyncHelper;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.CartLine;
import de.rendavia.mticket.model.product.Product;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ProductDao extends BaseDao {
    public static final String TAG = ProductDao.class.getSimpleName();
    /**
     * Generic type captured through an anonymous TypeToken subclass so Gson can deserialize the
     * blocks JSON into ArrayList<CartLine>; a plain List.class would lose the element type.
     */
    private static final Type blocksType = new TypeToken<ArrayList<CartLine>>() {
    }.getType();

    /**
     * Column names of the product table, shared by the write path and the read path so the two
     * stay in step. The constants marked deprecated are neither written nor read anywhere in this
     * class.
     */
    public enum ProductColumn {
        TICKET_NAME("ticket_name"),
        TICKET_MATCHING_NAME("ticket_matching_name"),
        TICKET_DESCRIPTION("ticket_description"),
        TICKET_DESCRIPTION_DETAILED("ticket_description_detailed"),
        VU_NAME("vu_name"),
        VU_ROLE("vu_role"),
        SORT_ORDER("sort_order"),
        VISIBLE("visible"),
        @Deprecated
        NUMBER_OF_TARIF_ZONES("number_of_tarif_zones"),
        @Deprecated
        NUMBER_OF_REQUIRED_TARIF_ZONES("number_of_required_tarif_zones"),
        @Deprecated
        TARIF_ZONES_LABEL("tarif_zones_label"),
        @Deprecated
        TARIF_ZONE_CONTENT_TYPE("tarif_zones_content_type"),
        @Deprecated
        TARIF_ZONE_MIN_LENGTH("tarif_zones_min_length"),
        @Deprecated
        TARIF_ZONE_MAX_LENGTH("tarif_zones_max_length"),
        SALE_DATE_FROM("sale_date_from"),
        SALE_DATE_TO("sale_date_to"),
        ANONYMOUS("anonymous"),
        IS_UNSALEABLE("is_unsalebale"),
        INSTANTLY_VALIDITY_HINT("instantly_validity_hint"),
        PURCHASABLE_VIA_TIMETABLE("purchasable_via_timetable"),
        VISIBLE_IN_PRODUCTLIST("visible_in_productlist"),
        PURCHASE_ONLY_WITH_PRODUCT_VOUCHER("purchase_only_with_product_voucher"),
        STORABLE_AS_FAVORITE("storable_as_favorite"),
        NEEDS_AUTHENTICATION("needs_authentication"),
        SEMESTER_TYPE("semester_type"),
        TOP_SELLER("top_seller"),
        TOP_SELLER_SORT_ORDER("top_seller_sort_order"),
        TOP_SELLER_CATEGORY_NAME("top_seller_category_name"),
        STARTING_PRICE("starting_price"),
        CURRENCY("currency"),
        BLOCKS("blocks");

        /**
         * Literal SQL column name; the query methods concatenate it straight into selection and
         * order-by strings.
         */
        public String columnName;

        ProductColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    public ProductDao(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected final String getTableName() {
        return "product";
    }

    @Override
    protected final String getIdColumn() {
        return "product_id";
    }

    @Override
    protected final ContentValues toContentValues(ContentValues values, Object object) {
        Product product = (Product) object;

        // A negative id leaves product_id out of the values entirely; 0 and above are written as
        // given.
        if (product.getProductId() >= 0) {
            values.put("product_id", product.getProductId());
        }
        values.put(ProductColumn.TICKET_NAME.columnName, product.getTicketName());
        values.put(ProductColumn.TICKET_MATCHING_NAME.columnName, product.getTicketMatchingName());
        values.put(ProductColumn.TICKET_DESCRIPTION.columnName, product.getTicketDescription());
        values.put(ProductColumn.TICKET_DESCRIPTION_DETAILED.columnName, product.getTicketDescriptionDetailed());
        values.put(ProductColumn.VU_NAME.columnName, product.getVuName());
        values.put(ProductColumn.VU_ROLE.columnName, product.getVuRole());

        values.put(ProductColumn.SORT_ORDER.columnName, product.getSortOrder());
        values.put(ProductColumn.VISIBLE.columnName, (product.isVisible() ? 1 : 0));
        // Null dates are omitted rather than written. fromCursor maps an SQL NULL back to a null
        // Date, and the query methods treat NULL as an open end of the sale window.
        if (product.getSaleDateFrom() != null) {
            values.put(ProductColumn.SALE_DATE_FROM.columnName, product.getSaleDateFrom().getTime());
        }
        if (product.getSaleDateTo() != null) {
            values.put(ProductColumn.SALE_DATE_TO.columnName, product.getSaleDateTo().getTime());
        }
        values.put(ProductColumn.ANONYMOUS.columnName, (product.isAnonymous() ? 1 : 0));
        values.put(ProductColumn.IS_UNSALEABLE.columnName, (product.isUnsaleable() ? 1 : 0));
        values.put(ProductColumn.INSTANTLY_VALIDITY_HINT.columnName, product.getInstantlyValidityHint());
        values.put(ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName, (product.isPurchasableViaTimetable() ? 1 : 0));
        values.put(ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName, (product.isVisibleInProductlist() ? 1 : 0));
        values.put(ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName, (product.isPurchaseOnlyWithProductVoucher() ? 1 : 0));
        values.put(ProductColumn.STORABLE_AS_FAVORITE.columnName, (product.isStorableAsFavorite() ? 1 : 0));
        values.put(ProductColumn.NEEDS_AUTHENTICATION.columnName, (product.isNeedsAuthentication() ? 1 : 0));
        values.put(ProductColumn.SEMESTER_TYPE.columnName, product.getSemesterType());
        values.put(ProductColumn.TOP_SELLER.columnName, (product.isTopSeller() ? 1 : 0));
        values.put(ProductColumn.TOP_SELLER_SORT_ORDER.columnName, product.getTopSellerSortOrder());
        values.put(ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName, product.getTopSellerCategoryName());
        values.put(ProductColumn.STARTING_PRICE.columnName, product.getStartingPrice());
        values.put(ProductColumn.CURRENCY.columnName, product.getCurrency());
        // Layout blocks go into one JSON text column. fromCursor parses them back with blocksType,
        // so both sides rely on the element type being CartLine.
        String blocks = GsonProvider.getGson().toJson(product.getLayoutBlocks());
        values.put(ProductColumn.BLOCKS.columnName, blocks);

        return values;
    }

    /**
     * Builds a Product from the cursor's current row, so the caller must already have positioned
     * the cursor. Columns are found by name, which works here because every query in this class
     * passes a null projection and so selects all columns.
     */
    private Product fromCursor(Cursor cursor) {
        Product product = new Product();
        product.setProductId(cursor.getInt(cursor.getColumnIndex("product_id")));
        product.setTicketName(cursor.getString(cursor.getColumnIndex(ProductColumn.TICKET_NAME.columnName)));
        product.setTicketMatchingName(cursor.getString(cursor.getColumnIndex(ProductColumn.TICKET_MATCHING_NAME.columnName)));
        product.setTicketDescription(cursor.getString(cursor.getColumnIndex(ProductColumn.TICKET_DESCRIPTION.columnName)));
        product.setTicketDescriptionDetailed(cursor.getString(cursor.getColumnIndex(ProductColumn.TICKET_DESCRIPTION_DETAILED.columnName)));
        product.setVuName(cursor.getString(cursor.getColumnIndex(ProductColumn.VU_NAME.columnName)));
        product.setVuRole(cursor.getString(cursor.getColumnIndex(ProductColumn.VU_ROLE.columnName)));

        product.setSortOrder(cursor.getInt(cursor.getColumnIndex(ProductColumn.SORT_ORDER.columnName)));
        // Booleans are stored as integers, and any nonzero value reads as true, matching the 1/0
        // written by toContentValues.
        product.setVisible(cursor.getInt(cursor.getColumnIndex(ProductColumn.VISIBLE.columnName)) != 0);
        // isNull is checked first because getLong cannot return null for a NULL column; without
        // the check, a missing date would become a concrete Date.
        if (cursor.isNull(cursor.getColumnIndex(ProductColumn.SALE_DATE_FROM.columnName))) {
            product.setSaleDateFrom(null);
        } else {
            product.setSaleDateFrom(new Date(cursor.getLong(cursor.getColumnIndex(ProductColumn.SALE_DATE_FROM.columnName))));
        }
        if (cursor.isNull(cursor.getColumnIndex(ProductColumn.SALE_DATE_TO.columnName))) {
            product.setSaleDateTo(null);
        } else {
            product.setSaleDateTo(new Date(cursor.getLong(cursor.getColumnIndex(ProductColumn.SALE_DATE_TO.columnName))));
        }
        product.setAnonymous(cursor.getInt(cursor.getColumnIndex(ProductColumn.ANONYMOUS.columnName)) != 0);
        product.setUnsaleable(cursor.getInt(cursor.getColumnIndex(ProductColumn.IS_UNSALEABLE.columnName)) != 0);
        product.setInstantlyValidityHint(cursor.getString(cursor.getColumnIndex(ProductColumn.INSTANTLY_VALIDITY_HINT.columnName)));
        product.setPurchasableViaTimetable(cursor.getInt(cursor.getColumnIndex(ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName)) != 0);
        product.setVisibleInProductlist(cursor.getInt(cursor.getColumnIndex(ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName)) != 0);
        product.setPurchaseOnlyWithProductVoucher(cursor.getInt(cursor.getColumnIndex(ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName)) != 0);
        product.setStorableAsFavorite(cursor.getInt(cursor.getColumnIndex(ProductColumn.STORABLE_AS_FAVORITE.columnName)) != 0);
        product.setNeedsAuthentication(cursor.getInt(cursor.getColumnIndex(ProductColumn.NEEDS_AUTHENTICATION.columnName)) != 0);
        product.setSemesterType(cursor.getInt(cursor.getColumnIndex(ProductColumn.SEMESTER_TYPE.columnName)));
        product.setTopSeller(cursor.getInt(cursor.getColumnIndex(ProductColumn.TOP_SELLER.columnName)) != 0);
        product.setTopSellerSortOrder(cursor.getInt(cursor.getColumnIndex(ProductColumn.TOP_SELLER_SORT_ORDER.columnName)));
        product.setTopSellerCategoryName(cursor.getString(cursor.getColumnIndex(ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName)));
        product.setStartingPrice(cursor.getString(cursor.getColumnIndex(ProductColumn.STARTING_PRICE.columnName)));
        product.setCurrency(cursor.getString(cursor.getColumnIndex(ProductColumn.CURRENCY.columnName)));

        // Each mapped row creates a new CategoryRepository and asks it for this product id's
        // category path, so mapping n rows makes n such lookups.
        product.setCategoriesPath(new CategoryRepository(appContext, databaseProvider).getCategoriesPath(product.getProductId()));

        String blocks = cursor.getString(cursor.getColumnIndex(ProductColumn.BLOCKS.columnName));
        // Gson returns null for a null JSON string, so a row without blocks yields null layout
        // blocks rather than an empty list.
        List<CartLine> cartLinesList = GsonProvider.getGson().fromJson(blocks, blocksType);
        product.setLayoutBlocks(cartLinesList);

        return product;
    }

    /**
     * Returns the products with the given ids that are currently offered in the product list,
     * ordered by sort_order. A null or empty list yields an empty list without touching the
     * database. Ids that are missing or fail the filters are simply absent, and duplicate ids do
     * not duplicate rows.
     */
    public final List<Product> getByProductIds(List<Integer> productIds) {
        List<Product> products;
        if (productIds != null && productIds.size() != 0) {
            StringBuilder querySelection = new StringBuilder();
            querySelection.append("product_id IN (");
            // The IN list is joined by hand: ids [4, 7, 9] give product_id IN (4,7,9).
            querySelection.append(productIds.get(0).toString());
            for (int i = 1; i < productIds.size(); i++) {
                querySelection.append(",");
                querySelection.append(productIds.get(i).toString());
            }

            // The sale window is checked against server time rather than the device clock, with
            // one instant used for both bounds.
            long serverDate = AppSyncHelper.getServerTimeMillis(appContext);
            querySelection.append(")");
            // A bare column used as a condition passes only when its value is nonzero and not
            // NULL, so these clauses require visible and visible_in_productlist to be set.
            querySelection.append(" AND ").append(ProductColumn.VISIBLE.columnName);
            querySelection.append(" AND ").append(ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName);
            // products that can only be bought with a voucher are excluded
            querySelection.append(" AND ").append(ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName).append(" == 0");
            // Both bounds are inclusive and a NULL bound is open. With serverDate 1000, a row with
            // from 1000 and to NULL matches, while one with to 999 does not.
            querySelection.append(" AND (").append(ProductColumn.SALE_DATE_FROM.columnName).append(" IS NULL OR ").append(ProductColumn.SALE_DATE_FROM.columnName).append(" <= ").append(serverDate);
            querySelection.append(") AND (").append(ProductColumn.SALE_DATE_TO.columnName).append(" IS NULL OR ").append(ProductColumn.SALE_DATE_TO.columnName).append(" >= ").append(serverDate);
            querySelection.append(")");

            Cursor cursor = null;
            try {
                cursor = database.query("product", null, querySelection.toString(), null, null, null, ProductColumn.SORT_ORDER.columnName);
                // The row count presizes the list, and the finally block closes the cursor even if
                // fromCursor throws part-way.
                products = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    products.add(fromCursor(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            products = new ArrayList<>();
        }
        return products;
    }

    /**
     * Looks up one product by id regardless of visibility, flags or sale dates. It returns null
     * when no row matches and maps only the first row.
     */
    public final Product getByProductId(long id) {
        Cursor cursor = null;
        try {
            cursor = database.query("product", null, "product_id = " + id, null, null, null, null);
            if (cursor.moveToFirst()) {
                return fromCursor(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * <p>
     * NOTE:
     * DO NOT CALL FROM MAIN UI THREAD
     */
    public static Product findProduct(Context context, long productId) {
        // Builds a throwaway DAO on the provider instance, runs the lookup on the calling thread,
        // then closes the provider. The returned Product holds no cursor, so it stays usable after
        // the close.
        DatabaseProvider provider = DatabaseProvider.getInstance(context);
        ProductDao productDao = new ProductDao(context, provider);
        Product product = productDao.getByProductId(productId);
        provider.close();

        return product;
    }

    /**
     * Finds products whose ticket_matching_name equals searchLabel exactly, ordered by sort_order
     * and then ticket_name. A null label returns an empty list without querying.
     */
    public final List<Product> searchProducts(String searchLabel, String vuRole, boolean addFilterVisible) {
        ArrayList<Product> products = new ArrayList<>();
        if (searchLabel != null) {
            long serverDate = AppSyncHelper.getServerTimeMillis(appContext);

            List<String> params = new ArrayList<>();
            // The label is bound as a ? parameter, while the server time is inlined as a number.
            // Unlike getByProductIds, this filter requires the unsaleable flag to be 0 and the
            // purchasable-via-timetable flag to be set, and it ignores visible_in_productlist and
            // the voucher flag.
            StringBuilder querySelection = new StringBuilder(ProductColumn.TICKET_MATCHING_NAME.columnName + " = ? AND "
                    + ProductColumn.IS_UNSALEABLE.columnName + " = 0 AND "
                    + ProductColumn.PURCHASABLE_VIA_TIMETABLE
                    + " AND (" + ProductColumn.SALE_DATE_FROM.columnName + " IS NULL OR " + ProductColumn.SALE_DATE_FROM.columnName + " <= " + serverDate + ")"
                    + " AND (" + ProductColumn.SALE_DATE_TO.columnName + " IS NULL OR " + ProductColumn.SALE_DATE_TO.columnName + " >= " + serverDate + ")"
            );
            params.add(searchLabel);

            // The role filter applies only when vuRole contains at least one non-whitespace
            // character; a null, empty or blank role matches every role.
            if (vuRole != null && TextUtils.isGraphic(vuRole)) {
                querySelection.append(" AND " + ProductColumn.VU_ROLE.columnName + " = ?");
                params.add(vuRole);
            }

            // When addFilterVisible is false, products with visible = 0 can also be returned.
            if (addFilterVisible) {
                querySelection.append(" AND " + ProductColumn.VISIBLE.columnName);
            }

            Cursor cursor = null;
            try {
                cursor = database.query("product", null, querySelection.toString(), params.toArray(new String[params.size()]),
                        null, null, ProductColumn.SORT_ORDER.columnName + ", " + ProductColumn.TICKET_NAME.columnName);
                while (cursor.moveToNext()) {
                    products.add(fromCursor(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return products;
    }


    /**
     * Returns the top-seller products that are visible, shown in the product list and inside their
     * sale window, ordered by top_seller_sort_order. An empty result is the immutable
     * Collections.emptyList, so callers cannot add to it.
     */
    public final List<Product> getTopSellers(int currentCategoryId) {
        long serverTime = AppSyncHelper.getServerTimeMillis(appContext);
        String select = ProductColumn.TOP_SELLER.columnName + " AND " + ProductColumn.VISIBLE.columnName + " AND " + ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName
                + " AND (" + ProductColumn.SALE_DATE_FROM.columnName + " IS NULL OR " + ProductColumn.SALE_DATE_FROM.columnName + " <= " + serverTime + ")"
                + " AND (" + ProductColumn.SALE_DATE_TO.columnName + " IS NULL OR " + ProductColumn.SALE_DATE_TO.columnName + " >= " + serverTime + ")";

        // -98 means no restriction to a category
        if (currentCategoryId != -98) {
            // Membership is checked through category_product_relation. For category 12, only
            // products that have a relation row with product = product_id and category = 12 are
            // kept.
            select += " AND EXISTS (SELECT 1 FROM category_product_relation WHERE product = product_id AND category = " + currentCategoryId + ")";
        }

        Cursor cursor = null;

        try {
            cursor = database.query("product", null, select, null, null, null, ProductColumn.TOP_SELLER_SORT_ORDER.columnName);
            if (cursor.moveToFirst()) {
                List<Product> topSellers = new ArrayList<>();
                do {
                    topSellers.add(fromCursor(cursor));
                } while (cursor.moveToNext());
                return topSellers;
            } else {
                return Collections.emptyList();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Delegates to a CountLoader built on the same context and provider. The local total starts at
     * zero, so the result is exactly what that loader returns.
     */
    public final int getCount() {
        int count = 0;
        CountLoader countLoader = new CountLoader(appContext, databaseProvider);
        count += countLoader.getCount();
        return count;
    }
}
