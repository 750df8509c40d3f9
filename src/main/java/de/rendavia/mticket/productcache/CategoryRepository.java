package de.rendavia.mticket.productcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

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
        Cursor c = database.rawQuery("SELECT c.* FROM category c JOIN category_product_relation r ON r.category = c.category_id"
                + " WHERE r.product = ? ORDER BY r.level DESC", new String[]{String.valueOf(productId)});
        try {
            while (c.moveToNext()) {
                ProductCategory category = new ProductCategory(c.getInt(c.getColumnIndex("category_id")),
                        c.getString(c.getColumnIndex("category_name")));
                category.setLevel(c.getInt(c.getColumnIndex("category_level")));
                category.setPosition(c.getInt(c.getColumnIndex("category_sort")));
                category.setParentId(c.getInt(c.getColumnIndex("category_parent")));
                path.add(category);
            }
        } finally {
            c.close();
        }
        return path;
    }
}
