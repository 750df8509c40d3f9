/*
 * Keeps a saved favourite as plain fields that callers fill one by one through setters. The cart
 * product and the form's field values stay as JSON text and are not parsed here. A favourite
 * counts as relational only through a non-null relationRef. The object crosses a Parcel as JSON
 * written by ParcelUtils, and CREATOR comes from the same helper.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;

/**
 * A product the customer saved as a favourite with the values of its form: the cart product's
 * JSON and the form's field values (a relational product also keeps ref and path).
 */
public class FavoriteProduct implements Parcelable {

    /**
     * Stays -1 until setId is called; backendId is a separate value with its own setter.
     */
    private long id = -1;
    private String backendId;
    private String name;
    private int productId;
    private String relationRef;
    private String relationPath;
    private String cartProductJson;
    private String fieldValuesJson;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBackendId() {
        return backendId;
    }

    public void setBackendId(String backendId) {
        this.backendId = backendId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getRelationRef() {
        return relationRef;
    }

    public void setRelationRef(String relationRef) {
        this.relationRef = relationRef;
    }

    public String getRelationPath() {
        return relationPath;
    }

    public void setRelationPath(String relationPath) {
        this.relationPath = relationPath;
    }

    /**
     * Depends on relationRef alone, so a set relationPath with a null relationRef still gives
     * false.
     */
    public boolean isRelational() {
        return relationRef != null;
    }

    /**
     * Raw JSON text; turning it back into objects is left to the caller.
     */
    public String getCartProductJson() {
        return cartProductJson;
    }

    public void setCartProductJson(String cartProductJson) {
        this.cartProductJson = cartProductJson;
    }

    public String getFieldValuesJson() {
        return fieldValuesJson;
    }

    public void setFieldValuesJson(String fieldValuesJson) {
        this.fieldValuesJson = fieldValuesJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<FavoriteProduct> CREATOR = ParcelUtils.jsonCreator(FavoriteProduct.class);
}
