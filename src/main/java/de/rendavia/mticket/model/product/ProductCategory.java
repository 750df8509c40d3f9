/*
 * Holds a category's id and name, plus level, position, parent id and product count that callers
 * fill in through setters. Those four are transient, so serialization leaves them out, yet
 * writeToParcel writes all six fields, so they do survive a Parcel.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category of the catalogue; level and position give its place in a product's category path.
 */
public class ProductCategory implements Parcelable {

    private int id;
    private String name;
    private transient int level;
    private transient int position;
    /**
     * -1 until setParentId is called, while level, position and productCount start at 0.
     */
    private transient int parentId = -1;
    private transient int productCount;

    public ProductCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** The number of products in the category (when loaded with counts). */
    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, name, level, position, parentId, productCount; the Parcel constructor
        // reads in exactly this order, and changing one side alone would hand fields each other's
        // values.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(level);
        dest.writeInt(position);
        dest.writeInt(parentId);
        dest.writeInt(productCount);
    }

    protected ProductCategory(Parcel in) {
        id = in.readInt();
        name = in.readString();
        level = in.readInt();
        position = in.readInt();
        parentId = in.readInt();
        productCount = in.readInt();
    }

    public static final Creator<ProductCategory> CREATOR = new Creator<ProductCategory>() {
        @Override
        public ProductCategory createFromParcel(Parcel in) {
            return new ProductCategory(in);
        }

        @Override
        public ProductCategory[] newArray(int size) {
            return new ProductCategory[size];
        }
    };
}
