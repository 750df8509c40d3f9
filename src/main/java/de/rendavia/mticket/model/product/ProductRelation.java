/*
 * Pairs a Product with its own layout blocks and a list of BuyItem errors, and moves all three
 * across a Parcel. The product is nested as a Parcelable, followed by the blocks and then the
 * errors. The Parcel constructor reads them back in that same order. getLayoutBlocks stamps the
 * related product's id onto the blocks once, like Product does. Unlike Product, it tolerates a
 * null block list or a null product. getProductId reports -1 when there is no product.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.BaseModel;
import de.rendavia.mticket.model.item.BuyItem;

import java.util.List;

/**
 * A {@link Product} together with the layout blocks and errors of its relation.
 */
public class ProductRelation extends BaseModel implements Parcelable {

    private Product product;
    private List<CartLine> layout_blocks;
    private List<BuyItem> errors;

    /**
     * Becomes true on the first getLayoutBlocks call that finds a non-null list. Being transient,
     * Gson skips it by default.
     */
    private transient boolean blocksBound = false;

    public ProductRelation() {
    }

    protected ProductRelation(Parcel in) {
        this.product = in.readParcelable(Product.class.getClassLoader());
        this.layout_blocks = ParcelUtils.readList(in, CartLine.class.getClassLoader());
        this.errors = ParcelUtils.readList(in, BuyItem.class.getClassLoader());
    }

    @Override
    public String toString() {
        return "BaseRelationProduct{" +
				", product_id=" + (product != null ? product.getProductId() : -1) +
				", mtBlocksBound=" + blocksBound +
				'}';
	}

	public final int getProductId() {
        return (this.product != null) ? this.product.getProductId() : -1;
    }

    public final List<CartLine> getLayoutBlocks() {
        // With a null list the flag stays false, so a later call can still bind. With a null
        // product the flag is set but the blocks are left unstamped.
        if (!this.blocksBound && this.layout_blocks != null) {
            this.blocksBound = true;
            for (CartLine b : this.layout_blocks) {
                if (this.product != null) b.setProductId(this.product.getProductId());
            }
        }
        return this.layout_blocks;
    }

    public final Product getProduct() {
        return this.product;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested product is written through its own writeToParcel. It must be read with
        // readParcelable in the same position.
        dest.writeParcelable(this.product, flags);
        ParcelUtils.writeList(dest, this.layout_blocks, flags);
        ParcelUtils.writeList(dest, this.errors, flags);
    }

    public static final Parcelable.Creator<ProductRelation> CREATOR = new Creator<ProductRelation>() {
        @Override
        public ProductRelation createFromParcel(Parcel source) {
            return new ProductRelation(source);
        }

        @Override
        public ProductRelation[] newArray(int size) {
            return new ProductRelation[size];
        }
    };
}
