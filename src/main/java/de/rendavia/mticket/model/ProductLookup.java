package de.rendavia.mticket.model;

import android.content.Context;

import de.rendavia.mticket.model.product.FavoriteProduct;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.productcache.ProductDao;

/**
 * The stored product of a favourite.
 */
public final class ProductLookup {

    private final Product product;

    private ProductLookup(Product product) {
        this.product = product;
    }

    /** The favourite's product, or null when it is no longer stored. */
    public static ProductLookup find(Context context, FavoriteProduct favorite) {
        Product product = ProductDao.findProduct(context, favorite.getProductId());
        return product == null ? null : new ProductLookup(product);
    }

    public String getName() {
        return product.getTicketName();
    }
}
