/*
 * Holds the state of one shopping cart flow and moves it through Android Parcels: the price
 * request being built, the last price response, the chosen payment, an auth type and a product
 * cache keyed by shop reference. Setting a new response or new payment methods re-resolves the
 * chosen payment by id against the response's list. After those calls the selection is either an
 * entry of the current list or null. Reading and writing a Parcel use the same field order, and
 * copy() reuses that Parcel path.
 */
package de.rendavia.mticket.fragment.context;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.cart.CartPriceRequest;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.Product;
import de.rendavia.mticket.model.product.ShopReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CartContext implements Parcelable {
    private static final String TAG = CartContext.class.getSimpleName();

    /**
     * Android uses this to rebuild instances from a Parcel. createFromParcel delegates to the
     * Parcel constructor, and newArray allocates an empty array of the given size.
     */
    public static final Creator<CartContext> CREATOR = new Creator<CartContext>() {
        @Override
        public CartContext createFromParcel(final Parcel parcel) {
            return new CartContext(parcel);
        }

        @Override
        public CartContext[] newArray(final int i) {
            return new CartContext[i];
        }
    };
    private CartPriceRequest mCartPriceRequestBody;
    private CartPriceResponse mCartPriceResponse;
    private Payment mPayment;
    /**
     * The map is created once and never replaced; clearData and the Parcel constructor empty it in
     * place, so a map obtained from getProductCache stays the live cache.
     */
    private HashMap<ShopReference, Product> mProductCache = new HashMap<>();
    private MobileShopAuthType mAuthType;

    public CartContext() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: request, response, payment,
     * auth type as a Serializable, and the map last. Changing one side without the other misreads
     * the data.
     */
    public CartContext(final Parcel parcel) {
        mCartPriceRequestBody = parcel.readParcelable(CartPriceRequest.class.getClassLoader());
        mCartPriceResponse = parcel.readParcelable(CartPriceResponse.class.getClassLoader());
        mPayment = parcel.readParcelable(Payment.class.getClassLoader());
        mAuthType = (MobileShopAuthType) parcel.readSerializable();

        // The field initializer already left the map empty, so clearing is harmless here; readMap
        // then adds the stored entries, using Product's class loader for the values.
        mProductCache.clear();
        parcel.readMap(mProductCache, Product.class.getClassLoader());
    }

    /**
     * Lazily creates an empty request, so callers never get null here, even after clearData or
     * after setting null.
     */
    public CartPriceRequest getCartPriceRequestBody() {
        if (mCartPriceRequestBody == null) {
            mCartPriceRequestBody = new CartPriceRequest();
        }
        return mCartPriceRequestBody;
    }

    public void setCartPriceRequestBody(final CartPriceRequest cartPriceRequestBody) {
        mCartPriceRequestBody = cartPriceRequestBody;
    }

    public CartPriceResponse getCartPriceResponse() {
        return mCartPriceResponse;
    }

    public void setCartPriceResponse(final CartPriceResponse cartPriceResponse) {
        mCartPriceResponse = cartPriceResponse;
        // Example: if the selected payment has id "card" and the new response lists only "cash"
        // and "invoice", the selection becomes null. If "card" is listed, the selection is
        // replaced by the new response's object with that id.
        checkSelectedPayment();
    }

    /**
     * Updates the payment methods of the loaded CartPriceResponse and re-resolves the selected payment against them.
     */
    public void setPaymentMethods(final List<Payment> payments) {
        // With no response loaded, the list is ignored and the selected payment is left unchanged.
        if (mCartPriceResponse != null) {
            mCartPriceResponse.setPaymentMethods(payments);
            checkSelectedPayment();
        }
    }

    /**
     * Update selected payment to changed payment methods from mCartPriceResponse.
     */
    private void checkSelectedPayment() {
        // With nothing selected there is nothing to re-resolve, so a null selection stays null.
        if (mPayment != null) {
            setPayment(getPaymentById(mPayment.getId()));
        }
    }

    /**
     * Searches for a payment method by id from mCartPriceResponse.
     *
     * @param paymentId id of the payment method
     * @return matching payment method or null if not found
     */
    private Payment getPaymentById(final String paymentId) {
        // A null response or a null list both yield null. The first payment whose id equals the
        // argument wins, so with duplicate ids the earlier entry is returned.
        if (mCartPriceResponse != null && mCartPriceResponse.getPaymentMethods() != null) {
            for (final Payment payment : mCartPriceResponse.getPaymentMethods()) {
                if (payment.getId().equals(paymentId)) {
                    return payment;
                }
            }
        }
        return null;
    }

    public Payment getPayment() {
        return mPayment;
    }

    public void setPayment(final Payment payment) {
        mPayment = payment;
    }

    public MobileShopAuthType getAuthType() {
        return mAuthType;
    }

    public void setAuthType(final MobileShopAuthType authType) {
        mAuthType = authType;
    }

    /**
     * Returns the internal map itself, so edits by callers change this context and are written out
     * by writeToParcel.
     */
    public Map<ShopReference, Product> getProductCache() {
        return mProductCache;
    }

    /**
     * Resets every field; the request body comes back as a fresh empty request on the next
     * getCartPriceRequestBody call.
     */
    public void clearData() {
        mCartPriceRequestBody = null;
        mCartPriceResponse = null;
        mPayment = null;
        mProductCache.clear();
        mAuthType = null;
    }

    public CartContext copy() {
        // The three copies go through one obtained Parcel, which is recycled afterwards. The
        // product cache is not carried over, so the result starts with an empty map, and the auth
        // type reference is shared with this instance.
        final CartContext result = new CartContext();
        Parcel parcel = Parcel.obtain();
        result.mCartPriceRequestBody = ParcelUtils.copy(parcel, mCartPriceRequestBody, CartPriceRequest.class.getClassLoader());
        result.mCartPriceResponse = ParcelUtils.copy(parcel, mCartPriceResponse, CartPriceResponse.class.getClassLoader());
        result.mPayment = ParcelUtils.copy(parcel, mPayment, Payment.class.getClassLoader());
        result.mAuthType = getAuthType();
        parcel.recycle();
        return result;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no special contents such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(mCartPriceRequestBody, i);
        parcel.writeParcelable(mCartPriceResponse, i);
        parcel.writeParcelable(mPayment, i);
        parcel.writeSerializable(mAuthType);
        parcel.writeMap(mProductCache);
    }
}
