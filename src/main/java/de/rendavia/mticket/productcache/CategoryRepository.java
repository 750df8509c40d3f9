/*
 * Reads and writes product categories in the category table, and supplies BaseDao with the table
 * name, the id column and the row mapping. getCategoriesPath follows a product's links in
 * category_product_relation, and getCategories lists the children of one parent or the whole top
 * level, optionally with a product count for each. Both methods turn rows into ProductCategory
 * objects through read, so the column names in read and in toContentValues must match.
 */
package de.rendavia.mticket.productcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.ProductCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The product categories (table category).
 */
public class CategoryRepository extends BaseDao<ProductCategory> {

    public CategoryRepository(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @Override
    protected String getIdColumn() {
        return "category_id";
    }

    @Override
    protected String getTableName() {
        return "category";
    }

    @Override
    protected ContentValues toContentValues(ContentValues values, ProductCategory category) {
        // Fills the values passed in and returns that same object; the five names must be the ones
        // read() looks up.
        values.put("category_id", category.getId());
        values.put("category_name", category.getName());
        values.put("category_sort", category.getPosition());
        values.put("category_parent", category.getParentId());
        values.put("category_level", category.getLevel());
        return values;
    }

    /** The categories of a product from the top of its path down. */
    public List<ProductCategory> getCategoriesPath(int productId) {
        List<ProductCategory> path = new ArrayList<>();
        // Sorting by r.level DESC puts the link with the highest level first, e.g. links at levels
        // 2, 1 and 0 come out in that order. A product with no links gives an empty list.
        Cursor c = database.rawQuery("SELECT c.* FROM category c JOIN category_product_relation r ON r.category = c.category_id"
                + " WHERE r.product = ? ORDER BY r.level DESC", new String[]{String.valueOf(productId)});
        try {
            while (c.moveToNext()) {
                path.add(read(c));
            }
        } finally {
            c.close();
        }
        return path;
    }

    /**
     * The categories under parentId (-98: the categories products are listed in, level 0) in their
     * order; with withCounts, each with the number of its products.
     */
    public List<ProductCategory> getCategories(int parentId, boolean withCounts) {
        List<ProductCategory> categories = new ArrayList<>();
        // -98 is a marker, not a parent id. It selects level 0 and passes no arguments, because
        // that where clause has no placeholder, e.g. getCategories(-98, false) runs
        // "category_level = 0" with null args, while getCategories(7, false) runs "category_parent
        // = ?" with "7".
        String where = parentId == -98 ? "category_level = 0" : "category_parent = ?";
        Cursor c = database.query("category", null, where,
                parentId == -98 ? null : new String[]{String.valueOf(parentId)}, null, null, "category_sort, category_id");
        try {
            while (c.moveToNext()) {
                ProductCategory category = read(c);
                if (withCounts) {
                    // One COUNT query runs per category, so listing n categories with counts costs
                    // n + 1 queries. DISTINCT counts a product linked twice to the same category
                    // only once.
                    category.setProductCount((int) DatabaseUtils.longForQuery(database,
                            "SELECT COUNT(DISTINCT product) FROM category_product_relation WHERE category = ?",
                            new String[]{String.valueOf(category.getId())}));
                }
                categories.add(category);
            }
        } finally {
            c.close();
        }
        return categories;
    }

    /**
     * Expects the cursor on a row that has all five category columns, and does not move it.
     */
    private static ProductCategory read(Cursor c) {
        ProductCategory category = new ProductCategory(c.getInt(c.getColumnIndex("category_id")),
                c.getString(c.getColumnIndex("category_name")));
        category.setLevel(c.getInt(c.getColumnIndex("category_level")));
        category.setPosition(c.getInt(c.getColumnIndex("category_sort")));
        category.setParentId(c.getInt(c.getColumnIndex("category_parent")));
        return category;
    }
}
