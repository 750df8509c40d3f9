/*
 * Manages category_product_relation, the table that links a product to a category at a level, and
 * builds product lists per category from it. loadCounts takes the top-level categories from
 * CategoryRepository, collects the product ids linked to each one here, turns them into products
 * with ProductDao and keeps only the categories for which that returns products. getCount counts
 * the linked products over all categories.
 */
package de.rendavia.mticket.productcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.ProductCategory;
import de.rendavia.mticket.model.product.ProductCategoryLink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The links of products to their categories (table category_product_relation).
 */
public class CountLoader extends BaseDao<ProductCategoryLink> {

    public CountLoader(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected String getIdColumn() {
        return "category_product_relation_id";
    }

    @Override
    protected String getTableName() {
        return "category_product_relation";
    }

    @Override
    protected ContentValues toContentValues(ContentValues values, ProductCategoryLink link) {
        values.put("product", link.getProductId());
        values.put("category", link.getCategoryId());
        values.put("level", link.getLevel());
        return values;
    }

    /** The number of products that stand in a category. */
    public int getCount() {
        // DISTINCT makes a product linked to three categories count once. An empty table gives 0.
        return (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(DISTINCT product) FROM category_product_relation", null);
    }

    /**
     * The listed products of a category (presetCategoryId if it is not -1, else categoryId; -98:
     * of every category), each category with its products in list order.
     */
    public LinkedHashMap<ProductCategory, List<Product>> loadCounts(int categoryId, int presetCategoryId) {
        // A preset wins over categoryId: loadCounts(5, -1) shows category 5, loadCounts(5, 9)
        // shows 9, and loadCounts(5, -98) or loadCounts(-98, -1) shows every category.
        int shown = presetCategoryId != -1 ? presetCategoryId : categoryId;
        LinkedHashMap<ProductCategory, List<Product>> result = new LinkedHashMap<>();
        ProductDao products = new ProductDao(appContext, databaseProvider);
        for (ProductCategory category : new CategoryRepository(appContext, databaseProvider).getCategories(-98, false)) {
            // Only level-0 categories are candidates, so the id of a deeper category matches none
            // of them and the map comes back empty.
            if (shown != -98 && category.getId() != shown) {
                continue;
            }
            List<Integer> ids = new ArrayList<>();
            Cursor c = database.rawQuery("SELECT DISTINCT product FROM category_product_relation WHERE category = ?",
                    new String[]{String.valueOf(category.getId())});
            try {
                while (c.moveToNext()) {
                    ids.add(c.getInt(0));
                }
            } finally {
                c.close();
            }
            // getByProductIds decides which of the ids yield products, and the count set on the
            // category is the size of what it returns, not the number of links.
            List<Product> listed = products.getByProductIds(ids);
            // Categories without products are left out, and the LinkedHashMap keeps the order that
            // getCategories returned (category_sort, then id).
            if (!listed.isEmpty()) {
                category.setProductCount(listed.size());
                result.put(category, listed);
            }
        }
        return result;
    }
}
