/*
 * Turns each option JSON object into a concrete option item for the option screens, dispatching on
 * its type string. Every builder first applies the shared name, description and icon fields
 * through deserializeBaseOptionItem, then adds any type-specific fields such as receiver, subject
 * or url. Name and description go through the app's resources, so a value may be a resource key or
 * literal text. The context is used for resource lookup, the fingerprint hardware check and item
 * construction, while the fragment is handed only to items that call back into the screen.
 */
package de.rendavia.mticket.options;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.json.JsonStrings;
import de.rendavia.mticket.ui.util.ResourceUtils;
import de.rendavia.mticket.options.items.BackendOptionItem;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.options.items.BaseOptionItemUrl;
import de.rendavia.mticket.options.items.CredentialsChangeOptionItem;
import de.rendavia.mticket.options.items.CustomerCreditOptionItem;
import de.rendavia.mticket.options.items.CustomerDataOptionItem;
import de.rendavia.mticket.options.items.EmailOptionItem;
import de.rendavia.mticket.options.items.FingerprintOptionItem;
import de.rendavia.mticket.options.items.GeolocationOptionItem;
import de.rendavia.mticket.options.items.LoginOptionItem;
import de.rendavia.mticket.options.items.PaymentOptionItem;
import de.rendavia.mticket.options.items.PlayStoreOptionItem;
import de.rendavia.mticket.options.items.TConnectOptionItem;
import de.rendavia.mticket.options.items.WebViewOptionItem;

import java.lang.reflect.Type;

/**
 * Maps the "type" field of an option JSON object to the matching option item. It returns null for
 * non-object elements, for a missing or unknown type, and for "fingerprint" on devices without a
 * usable sensor. Callers must cope with null entries.
 */
public class BaseOptionItemDeserializer implements JsonDeserializer<BaseOptionItem> {

    private static final String TAG = BaseOptionItemDeserializer.class.getSimpleName();

    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_ICON = "icon";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_RECEIVER = "receiver";
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_URL = "url";
    private static final String KEY_REQUIRES_LOGIN = "requiresLogin";

    /**
     * Accepted values of the type field; matching uses String.equals, so it is exact and
     * case-sensitive.
     */
    private static final String KEY_TYPE_BACKEND = "backend";
    private static final String KEY_TYPE_CUSTOMER_DATA = "customer_data";
    private static final String KEY_TYPE_CUSTOMER_CREDIT = "customer_credit";
    private static final String KEY_TYPE_EMAIL = "email";
    private static final String KEY_TYPE_LOGIN = "login";
    private static final String KEY_TYPE_FINGERPRINT = "fingerprint";
    private static final String KEY_TYPE_GEOLOCATION = "auto_geolocation";
    private static final String KEY_TYPE_PASSWORD_CHANGE = "password_change";
    private static final String KEY_TYPE_PAYMENT = "payment";
    private static final String KEY_TYPE_PLAYSTORE = "playstore";
    private static final String KEY_TYPE_WEBVIEW = "webview";
    private static final String KEY_TYPE_TCONNECT_PERMISSIONS = "tconnect_permissions";

    /**
     * Passed only to the login, fingerprint and geolocation items.
     */
    private BaseOptionFragment mFragment;
    private Context mContext;

    public BaseOptionItemDeserializer(final Context context, final BaseOptionFragment fragment) {
        mContext = context;
        mFragment = fragment;
    }

    @Override
    public BaseOptionItem deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // Starts as null, so every path that matches no branch returns null.
        BaseOptionItem item = null;

        if (json.isJsonObject()) {
            JsonObject jsonItem = json.getAsJsonObject();

            final String type = JsonStrings.getString(jsonItem, KEY_TYPE);
            // Calling equals on the constant keeps a null type from throwing; a missing type falls
            // through to null.
            if (KEY_TYPE_BACKEND.equals(type)) {
                item = deserializeBackend(jsonItem);
            } else if (KEY_TYPE_CUSTOMER_DATA.equals(type)) {
                item = deserializeCustomerData(jsonItem);
            } else if (KEY_TYPE_CUSTOMER_CREDIT.equals(type)) {
                item = deserializeCustomerCredit(jsonItem);
            } else if (KEY_TYPE_EMAIL.equals(type)) {
                item = deserializeEmail(jsonItem);
            } else if (KEY_TYPE_LOGIN.equals(type)) {
                item = deserializeLogin(jsonItem);
            } else if (KEY_TYPE_FINGERPRINT.equals(type)) {
                final FingerprintManagerCompat manager = FingerprintManagerCompat.from(mContext);

                // create option item only if a fingerprint sensor exists and at least one fingerprint is enrolled
                if (manager.isHardwareDetected() && manager.hasEnrolledFingerprints()) {
                    item = deserializeFingerprint(jsonItem);
                }
            } else if (KEY_TYPE_GEOLOCATION.equals(type)) {
                    // Unlike fingerprint, geolocation items are created with no device capability
                    // check.
                    item = deserializeGeolocation(jsonItem);
            } else if (KEY_TYPE_PASSWORD_CHANGE.equals(type)) {
                item = deserializePasswordChange(jsonItem);
            } else if (KEY_TYPE_PAYMENT.equals(type)) {
                item = deserializePayment(jsonItem);
            } else if (KEY_TYPE_PLAYSTORE.equals(type)) {
                item = deserializePlaystore(jsonItem);
            } else if (KEY_TYPE_WEBVIEW.equals(type)) {
                item = deserializeWebView(jsonItem);
            } else if (KEY_TYPE_TCONNECT_PERMISSIONS.equals(type)) {
                // The instance from getInstance is not kept; Backend.initialize runs each time a
                // tconnect_permissions entry is parsed, before the item is built.
                BackendManager.getInstance();
                Backend.initialize();
                item = deserializeTConnectPermissions(jsonItem);
            }

        }

        return item;
    }

    /**
     * The type parameter returns the caller's concrete class, so most builders need no cast.
     * Absent keys leave the item's own defaults in place, and the same object that was passed in
     * is returned.
     */
    private <T extends BaseOptionItem> T deserializeBaseOptionItem(final T item, final JsonObject json) {
        final String name = JsonStrings.getString(json, KEY_NAME);
        if (name != null) {
            // Name and description are resolved, so the JSON may hold either a string resource key
            // or literal text.
            item.setName(resolveStringOrCopy(name));
        }

        final String description = JsonStrings.getString(json, KEY_DESCRIPTION);
        if (description != null) {
            item.setDescription(resolveStringOrCopy(description));
        }

        final String icon = JsonStrings.getString(json, KEY_ICON);
        if (icon != null) {
            // The icon value is stored exactly as given, without resource resolution.
            item.setIcon(icon);
        }

        if (json.has(KEY_REQUIRES_LOGIN)) {
            final JsonElement element = json.get(KEY_REQUIRES_LOGIN);
            if (element.isJsonPrimitive()) {
                final JsonPrimitive primitive = json.getAsJsonPrimitive(KEY_REQUIRES_LOGIN);
                if (primitive.isBoolean()) {
                    Boolean.valueOf(primitive.getAsBoolean());
                }
            }
        }

        return item;
    }

    /**
     * Resolves a text or string resource key to a {@link CharSequence}.
     * @param string text or string resource key
     * @return a char sequence
     */
    private CharSequence resolveStringOrCopy(final String string) {
        return ResourceUtils.getText(mContext.getResources(), string);
    }

    /**
     * The parameter is reassigned to the helper's result, which is the same object, so subclass
     * state survives; the url is stored unresolved.
     */
    private BaseOptionItemUrl deserializeBaseOptionItemUrl(BaseOptionItemUrl item, final JsonObject json) {
        item = deserializeBaseOptionItem(item, json);

        final String url = JsonStrings.getString(json, KEY_URL);
        if (url != null) {
            item.setUrl(url);
        }

        return item;
    }

    private BackendOptionItem deserializeBackend(final JsonObject json) {
        // Each simple builder logs its step at verbose level and applies only the shared fields.
        LogCat.v(TAG, "deserializeBackend");
        return deserializeBaseOptionItem(new BackendOptionItem(mContext), json);
    }

    private CustomerDataOptionItem deserializeCustomerData(final JsonObject json) {
        LogCat.v(TAG, "deserializeCustomerData");
        return deserializeBaseOptionItem(new CustomerDataOptionItem(mContext), json);
    }

    private CustomerCreditOptionItem deserializeCustomerCredit(final JsonObject json) {
        LogCat.v(TAG, "deserializeCustomerCredit");
        return deserializeBaseOptionItem(new CustomerCreditOptionItem(mContext), json);
    }

    private EmailOptionItem deserializeEmail(final JsonObject json) {
        LogCat.v(TAG, "deserializeEmail");
        // Receiver and subject are stored as raw strings, unlike name and description, which go
        // through resource lookup.
        EmailOptionItem item = deserializeBaseOptionItem(new EmailOptionItem(mContext), json);

        final String receiver = JsonStrings.getString(json, KEY_RECEIVER);
        if (receiver != null) {
            item.setReceiver(receiver);
        }

        final String subject = JsonStrings.getString(json, KEY_SUBJECT);
        if (subject != null) {
            item.setSubject(subject);
        }

        return item;
    }

    private LoginOptionItem deserializeLogin(final JsonObject json) {
        LogCat.v(TAG, "deserializeLogin");
        // The fragment implements LoginOptionItem.LoginOptionItemListener, whose loginUser and
        // logoutUser methods it provides.
        return deserializeBaseOptionItem(new LoginOptionItem(mContext, mFragment), json);
    }

    private FingerprintOptionItem deserializeFingerprint(final JsonObject json) {
        LogCat.v(TAG, "deserializeFingerprint");
        return deserializeBaseOptionItem(new FingerprintOptionItem(mContext, mFragment), json);
    }

    private GeolocationOptionItem deserializeGeolocation(final JsonObject json) {
        LogCat.v(TAG, "deserializeGeolocation");
        return deserializeBaseOptionItem(new GeolocationOptionItem(mContext, mFragment), json);
    }

    private CredentialsChangeOptionItem deserializePasswordChange(final JsonObject json) {
        LogCat.v(TAG, "deserializePasswordChange");
        return deserializeBaseOptionItem(new CredentialsChangeOptionItem(mContext), json);
    }

    private PaymentOptionItem deserializePayment(final JsonObject json) {
        LogCat.v(TAG, "deserializePayment");
        return deserializeBaseOptionItem(new PaymentOptionItem(mContext), json);
    }

    private PlayStoreOptionItem deserializePlaystore(final JsonObject json) {
        LogCat.v(TAG, "deserializePlaystore");
        // The cast holds because deserializeBaseOptionItemUrl returns the very PlayStoreOptionItem
        // it was given.
        return (PlayStoreOptionItem) deserializeBaseOptionItemUrl(new PlayStoreOptionItem(mContext), json);
    }

    private WebViewOptionItem deserializeWebView(final JsonObject json) {
        LogCat.v(TAG, "deserializeWebView");
        // Same pattern as the Play Store item: the returned object is the WebViewOptionItem passed
        // in.
        return (WebViewOptionItem) deserializeBaseOptionItemUrl(new WebViewOptionItem(mContext), json);
    }


    /**
     * Declared to return BaseOptionItem, so callers see no TConnect-specific type.
     */
    private BaseOptionItem deserializeTConnectPermissions(JsonObject jsonItem) {
        LogCat.v(TAG, "deserializeTConnectPermissions");
        return deserializeBaseOptionItem(new TConnectOptionItem(mContext), jsonItem);
    }
}
