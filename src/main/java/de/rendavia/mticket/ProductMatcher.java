/*
 * Resolves a product identifier, plus optional sub-product identifiers, against the local product
 * cache once, in the constructor, and keeps the matched Product. While matching it records, for
 * each sub-product, which block element of the parent product admits which found product.
 * getProductIdMap turns those recorded pairs into a map from element name to a JSON object
 * carrying the product id. Matching runs only at construction, so the getters just read the state
 * it left behind.
 */
package de.rendavia.mticket;

import android.content.Context;

import com.google.gson.JsonObject;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.productcache.ProductDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductMatcher {

    private static final String TAG = ProductMatcher.class.getSimpleName();

    private final Context context;
    private final ProductDao repository;
    private final List<MatchPair> pendingPairs = new ArrayList<>();
    private Product matchedProduct;

    public ProductMatcher(Context context, RenteroLibraryProduct data) {
        this.context = context;
        repository = new ProductDao(this.context, DatabaseProvider.getInstance(this.context));
        // Nothing is searched when the data or its product identifier is null, so hasMatch returns
        // false and the pair list stays empty.
        if (data != null && data.getProductIdentifier() != null) {
            matchedProduct = findMatch(data.getProductIdentifier(), data.getSubProducts(), data.getProductOwnerIdentifier());
        }
    }

    public final boolean hasMatch() {
        return (matchedProduct != null);
    }

    public final Product getMatchedProduct() {
        return matchedProduct;
    }

    public final HashMap<String, JsonObject> getProductIdMap() {
        HashMap<String, JsonObject> productIdMap = new HashMap<String, JsonObject>();
        // Example: a pair whose element is named X and whose product id is 42 yields X mapped to
        // {"product_id":"42"}, with the id written as a string. When two pairs share an element
        // name, the later one overwrites the earlier.
        for (MatchPair matchPair : pendingPairs) {
            JsonObject ticketParameters = new JsonObject();
            ticketParameters.addProperty("product_id", String.valueOf(matchPair.getProduct().getProductId()));
            productIdMap.put(matchPair.getSubProductEntry().getName(), ticketParameters);
        }
        return productIdMap;
    }

    /**
     * Tries the candidates for the identifier in result order. With no sub-products the first
     * candidate wins at once. Otherwise every sub-product must find a pair in the candidate. At
     * the first sub-product that fails, the search restarts with that sub-product as the main
     * identifier and the remaining sub-products, and a success there is returned in place of the
     * candidate.
     */
    private Product findMatch(String productIdentifier, List<String> subProducts, String productOwnerIdentifier) {
        List<Product> products = repository.searchProducts(productIdentifier, productOwnerIdentifier, true);
        if (products.size() == 0)
            return null;

        for (Product iterProduct : products) {
            // Cleared for each candidate, so pairs collected for a rejected candidate are not
            // carried into the next attempt.
            pendingPairs.clear();

            if (subProducts == null || subProducts.size() == 0)
                return iterProduct;

            boolean match = true;
            for (String subProductIdentifier : subProducts) {
                MatchPair pair = findFirstMatch(subProductIdentifier, productOwnerIdentifier, iterProduct);
                if (pair != null) {
                    pendingPairs.add(pair);
                } else {
                    pendingPairs.clear();
                    List<String> subProductsMinusCurrent = new ArrayList<>(subProducts);
                    subProductsMinusCurrent.remove(subProductIdentifier);
                    // Each level removes one entry from the sub-product list, so the recursion
                    // goes at most as many levels deep as there are sub-products.
                    Product sub = findMatch(subProductIdentifier, subProductsMinusCurrent, productOwnerIdentifier);
                    if (sub != null) {
                        return sub;
                    }
                    match = false;
                    break;
                }
            }
            if (match) {
                return iterProduct;
            }
        }

        return null;
    }

    /**
     * Searches with the third argument set to false, unlike the main search. Returns the first
     * candidate, in result order, whose id is listed by any of the parent's block elements;
     * candidate order outranks element order.
     */
    private MatchPair findFirstMatch(String productIdentifier, String productOwnerIdentifier, Product parent) {
        List<Product> products = repository.searchProducts(productIdentifier, productOwnerIdentifier, false);
        if (products.size() > 0) {

            List<BlockElement> blockElements = parent.getAllElements();

            for (Product iterProduct : products) {

                for (BlockElement subProductEntry : blockElements) {
                    if (subProductEntry.getProductIds().contains(iterProduct.getProductId())) {
                        return new MatchPair(subProductEntry, iterProduct);
                    }
                }
            }
        }

        return null;
    }


    /**
     * Links one block element of the parent product to the product found for it; getProductIdMap
     * reads these pairs.
     */
    private final class MatchPair {

        private BlockElement subProductEntry;

        private Product product;

        public MatchPair(BlockElement subProductEntry, Product product) {
            this.subProductEntry = subProductEntry;
            this.product = product;
        }

        public BlockElement getSubProductEntry() {
            return subProductEntry;
        }

        public Product getProduct() {
            return product;
        }
    }

}
