package de.rendavia.mticket.productcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import de.rendavia.mticket.database.BaseDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.ProductCategoryLink;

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
        return (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(DISTINCT product) FROM category_product_relation", null);
    }
}
