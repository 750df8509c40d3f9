/*
 * Wraps the cart sent to be priced, together with optional request info. The nested Json adapter
 * writes the cart, a hash of the cart's JSON as "identity", and "request_info" if it is set. When
 * reading, it restores the cart and request info and ignores any stored identity. getIdentity
 * recomputes the hash from the cart whenever it is called. Parcelling goes through the JSON
 * helpers of ParcelUtils.
 */
package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.common.SignatureUtil;

import java.lang.reflect.Type;

/**
 * The cart as it is sent to be priced: {"cart": ..., "identity": ..., "request_info": ...}. The
 * identity is a hash of the cart; the shop's reply carries the identity of the cart it priced, so
 * a reply can be matched to the cart's current content.
 */
@JsonAdapter(CartPriceRequest.Json.class)
public class CartPriceRequest implements Parcelable {

    private CartPriceData cart;
    private JsonObject requestInfo;

    /**
     * Starts with an empty cart, so getCart never returns null for a request built this way.
     */
    public CartPriceRequest() {
        this(new CartPriceData());
    }

    public CartPriceRequest(CartPriceData cart) {
        this.cart = cart;
    }

    public CartPriceData getCart() {
        return cart;
    }

    public String getIdentity() {
        // Recomputed from the cart's current JSON on each call and not cached, so it follows any
        // change made to the cart since the last call.
        return SignatureUtil.hash(GsonProvider.getGson().toJsonTree(cart).toString());
    }

    public void setRequestInfo(JsonObject requestInfo) {
        this.requestInfo = requestInfo;
    }

    static final class Json implements JsonSerializer<CartPriceRequest>, JsonDeserializer<CartPriceRequest> {
        @Override
        public JsonElement serialize(CartPriceRequest src, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            // The cart is serialized once, and that same tree is both sent and hashed, so the
            // identity belongs to exactly the JSON written.
            JsonElement cart = context.serialize(src.cart);
            json.add("cart", cart);
            json.addProperty("identity", SignatureUtil.hash(cart.toString()));
            // Left out entirely when unset, rather than written as a JSON null.
            if (src.requestInfo != null) {
                json.add("request_info", src.requestInfo);
            }
            return json;
        }

        @Override
        public CartPriceRequest deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            // Gson's getAsJsonObject throws if the element is not a JSON object.
            JsonObject json = element.getAsJsonObject();
            CartPriceRequest request = new CartPriceRequest((CartPriceData) context.deserialize(json.get("cart"), CartPriceData.class));
            // A request_info of any other JSON type, such as a string or null, is ignored and
            // leaves requestInfo null.
            if (json.has("request_info") && json.get("request_info").isJsonObject()) {
                request.requestInfo = json.getAsJsonObject("request_info");
            }
            return request;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeJson(dest, this);
    }

    public static final Creator<CartPriceRequest> CREATOR = ParcelUtils.jsonCreator(CartPriceRequest.class);
}
