package de.rendavia.mticket.model.product;

/**
 * A product's place in one category of its path, at the category's level.
 */
public class ProductCategoryLink {

    private final int productId;
    private final int categoryId;
    private int level;

    public ProductCategoryLink(int productId, int categoryId) {
        this.productId = productId;
        this.categoryId = categoryId;
    }

    public int getProductId() {
        return productId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
