/*
 * Holds a product id and the ordered elements of one block, finds an element by name, and parcels
 * itself field by field: the id first, then the elements as a typed list rebuilt through
 * BlockElement.CREATOR.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout block of a product (or a line of the cart): its elements, bound to the product they
 * belong to.
 */
public class CartLine implements Parcelable {

    /**
     * Stays -1 until setProductId is called.
     */
    private int product_id = -1;
    private List<BlockElement> elements = new ArrayList<>();

    public int getProductId() {
        return product_id;
    }

    public void setProductId(int productId) {
        this.product_id = productId;
    }

    /** The line's element with the name, or null. */
    public BlockElement getAttribute(String name) {
        // Tolerates a null list and returns the first element whose name matches; a null argument
        // throws NullPointerException, while elements with a null name are just skipped.
        for (BlockElement element : elements != null ? elements : new ArrayList<BlockElement>()) {
            if (name.equals(element.getName())) {
                return element;
            }
        }
        return null;
    }

    public List<BlockElement> getElements() {
        return elements;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(product_id);
        // Must match the constructor's read order; a null list written here comes back as null
        // from createTypedArrayList.
        dest.writeTypedList(elements);
    }

    protected CartLine(Parcel in) {
        product_id = in.readInt();
        elements = in.createTypedArrayList(BlockElement.CREATOR);
    }

    public static final Creator<CartLine> CREATOR = new Creator<CartLine>() {
        @Override
        public CartLine createFromParcel(Parcel in) {
            return new CartLine(in);
        }

        @Override
        public CartLine[] newArray(int size) {
            return new CartLine[size];
        }
    };
}
