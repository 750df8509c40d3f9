/*
 * Builds small Gson JsonObjects for log entries: the backend and login state of a call, success
 * flags, result codes, and the identifiers of shop product and relation data. Each data method
 * returns an empty object for a null argument instead of failing. Nested values are serialized
 * with a shared Gson that keeps null fields.
 */
package de.rendavia.mticket.fragment.debug.log;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import de.rendavia.mticket.RenteRoMobileShopProductData;
import de.rendavia.mticket.RenteRoMobileShopRelationData;
import de.rendavia.mticket.RenteRoMobileShopSimpleProductData;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LoginHelper;

/**
 * The JSON of the library's action log entries (see ActionLogger): the context of a call, its
 * arguments and its result.
 */
public final class JsonLogHelper {

    /**
     * serializeNulls makes toJsonTree keep null fields, so a log entry shows a field as null
     * instead of leaving it out.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private JsonLogHelper() {
    }

    public static Gson getGson() {
        return GSON;
    }

    /** Backend and login state at the call. */
    public static JsonObject contextJson(Context context) {
        JsonObject json = new JsonObject();
        // The backend key comes from the BackendManager singleton, and the auth type and login
        // flag come from LoginHelper for the given context.
        json.addProperty("backend", BackendManager.getInstance().getBackendKey());
        json.addProperty("authType", LoginHelper.getAuthType(context).name());
        json.addProperty("loggedIn", LoginHelper.isLoggedIn(context));
        return json;
    }

    public static JsonObject successJson(boolean success) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success);
        return json;
    }

    public static JsonObject resultCodeJson(int resultCode) {
        JsonObject json = new JsonObject();
        json.addProperty("resultCode", resultCode);
        return json;
    }

    public static JsonObject productDataJson(RenteRoMobileShopProductData product) {
        JsonObject json = new JsonObject();
        // A null product gives {} rather than an exception.
        if (product != null) {
            json.addProperty("productIdentifier", product.getTMSProductIdentifier());
            json.addProperty("ownerIdentifier", product.getTMSProductOwnerIdentifier());
            // subProducts is turned into a tree with the null-keeping GSON, so nested null values
            // appear in the log.
            json.add("subProducts", GSON.toJsonTree(product.getTMSSubProducts()));
        }
        return json;
    }

    public static JsonObject simpleProductDataJson(RenteRoMobileShopSimpleProductData product) {
        JsonObject json = new JsonObject();
        if (product != null) {
            json.addProperty("identifier", product.getTMSIdentifier());
        }
        return json;
    }

    public static JsonObject relationDataJson(RenteRoMobileShopRelationData relation) {
        JsonObject json = new JsonObject();
        if (relation != null) {
            // addProperty with a null string stores JSON null, so a missing reference or path
            // still appears as a key.
            json.addProperty("reference", relation.getTMSReference());
            json.addProperty("path", relation.getTMSPath());
        }
        return json;
    }
}
